<packet>
	<tag name="r">
		<varbinary name="data"/>
	</tag>
</packet>
