<packet>
	<number name="count" length="1"/>
	<group name="items" lengthField="count"><string name="sku" length="2"/></group>
</packet>
