<packet>
	<string name="kind" length="1"/>
	<group name="lines"><string name="code" length="2"/></group>
</packet>
