<packet>
	<tag name="r">
		<string name="a" length="2"/>
		<comment/>
		<number name="n" length="2" padding="0"/>
	</tag>
</packet>
