<packet><description><![CDATA[Sample order]]></description>
	<tag name="order">
		<string name="code" length="4"/>
		<number name="amount" length="6" padding="0"/>
		<number name="count" length="2" padding="0"/>
		<group name="items" lengthField="count">
			<string name="sku" length="3"/>
			<number name="qty" length="3" padding="0"/>
		</group>
	</tag>
</packet>
