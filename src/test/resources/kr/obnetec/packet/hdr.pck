<packet>
	<string name="ver" length="2" defaultValue="00"/>
	<string name="kind" length="3" defaultValue="REQ"/>
</packet>
