<packet>
	<string name="code" length="4"/>
	<number name="amount" length="6" padding="0"/>
</packet>
