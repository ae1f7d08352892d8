<packet>
	<defaults><default path="hdr/ver" value="07"/></defaults>
	<include name="hdr" path="hdr.pck"/>
	<string name="body" length="4"/>
	<bitmap name="flags" length="4"/>
	<bitmap name="opt" length="4" nullable="true"/>
	<string name="tail" length="2"/>
</packet>
