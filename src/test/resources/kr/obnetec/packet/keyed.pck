<packet>
	<tag name="p">
		<date name="day" format="yyyyMMdd" masking="rear"/>
		<date name="due" format="yyyyMMdd"/>
		<map name="prices">
			<number name="amt" length="3"/>
			<string name="cur" length="3"/>
		</map>
	</tag>
</packet>
