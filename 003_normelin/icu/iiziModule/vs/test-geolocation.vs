<?xml version="1.0" encoding="UTF-8"?>
<VirtualSpace name="test-geolocation">
	<ClassReference name="$class" value="cloud.normelin.icu.TestGeolocation"/>
	<MethodReference name="$OnVSCreate" value="onCreate"/>
	<VSAction name="close"><MethodReference name="$OnVSAction" value="onClose"/></VSAction>
</VirtualSpace>
