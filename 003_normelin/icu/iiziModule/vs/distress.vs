<?xml version="1.0" encoding="UTF-8"?>
<VirtualSpace name="distress">
	<ClassReference name="$class" value="cloud.normelin.icu.Distress"/>
	<MethodReference name="$OnVSCreate" value="onCreate"/>
	<VSField name="message"><ValueProp name="raw" type="String" value=""/></VSField>
	<VSField name="latitude">
		<ValueProp name="raw" type="Double" null="true"/>
		<MethodReference name="$OnVSChange" value="onLocationChanged"/>
	</VSField>
	<VSField name="longitude">
		<ValueProp name="raw" type="Double" null="true"/>
		<MethodReference name="$OnVSChange" value="onLocationChanged"/>
	</VSField>
	<VSField name="zoom"><ValueProp name="raw" type="Integer" null="true"/></VSField>
	<VSAction name="refresh"><MethodReference name="$OnVSAction" value="onRefreshLocation"/></VSAction>
	<VSAction name="close"><MethodReference name="$OnVSAction" value="onClose"/></VSAction>
	<VSAction name="send"><MethodReference name="$OnVSAction" value="onSend"/></VSAction>
	<VSAction name="toggle-language"><MethodReference name="$OnVSAction" value="onToggleLanguage"/></VSAction>
</VirtualSpace>
