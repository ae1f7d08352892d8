<packet>
	<string name="code" length="4"/>
	<number name="total" length="8" padding="0"/>
</packet>
