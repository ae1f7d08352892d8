<packet firstElementRequired="true">
	<tag name="r">
		<number name="n" length="3"/>
		<group name="items" length="2"><string name="sku" length="3"/></group>
	</tag>
</packet>
