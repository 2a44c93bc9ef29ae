<?xml version="1.0" encoding="UTF-8"?>
<VirtualSpace name="main">
	<ClassReference name="$class" value="cloud.normelin.bigace.MainVS"/>
	<MethodReference name="$OnVSCreate" value="onCreate"/>
	<MethodReference name="$OnVSDestroy" value="onDestroy"/>
	<VSField name="date"><ValueProp name="raw" type="String" null="true"/></VSField>
	<VSField name="time"><ValueProp name="raw" type="String" null="true"/></VSField>
	<VSField name="start"><ValueProp name="raw" type="String" null="true"/></VSField>
	<VSField name="stop"><ValueProp name="raw" type="String" null="true"/></VSField>
	<VSField name="version"><ValueProp name="raw" type="String" null="true"/></VSField>
	<VSField name="timeBeforeStart-large"><ValueProp name="raw" type="String" null="true"/></VSField>
	<VSField name="timeBeforeStart-small"><ValueProp name="raw" type="String" null="true"/></VSField>
	<VSField name="timeBeforeStart-small-i"><ValueProp name="raw" type="Integer" null="true"/></VSField>
	<VSAction name="openExternalLink"><MethodReference name="$OnVSAction" value="onOpenExternalLink"/></VSAction>
	<VSGroup name="Home">
		<VSAction name="nav-Home"><MethodReference name="$OnVSAction" value="onNavigation"/></VSAction>
	</VSGroup>
	<VSGroup name="About">
		<VSAction name="nav-About"><MethodReference name="$OnVSAction" value="onNavigation"/></VSAction>
		<VSAction name="onMissionBlue"><MethodReference name="$OnVSAction" value="onMissionBlue"/></VSAction>
		<VSAction name="onMissionBlueHopeSpots"><MethodReference name="$OnVSAction" value="onMissionBlueHopeSpots"/></VSAction>
		<VSAction name="onGuardianOfTheDeep"><MethodReference name="$OnVSAction" value="onGuardianOfTheDeep"/></VSAction>
		<VSAction name="onTEDx"><MethodReference name="$OnVSAction" value="onTEDx"/></VSAction>
	</VSGroup>
	<VSGroup name="Team">
		<VSAction name="nav-Team"><MethodReference name="$OnVSAction" value="onNavigation"/></VSAction>
		<VSGroup name="AboutTeamMember">
			<VSAction name="closePanel"><MethodReference name="$OnVSAction" value="onTeamMemberPanelClosed"/></VSAction>
		</VSGroup>
	</VSGroup>
	<VSGroup name="Science">
		<VSAction name="nav-Science"><MethodReference name="$OnVSAction" value="onNavigation"/></VSAction>
	</VSGroup>
	<VSGroup name="Map">
		<VSAction name="nav-Map"><MethodReference name="$OnVSAction" value="onNavigation"/></VSAction>
		<VSAction name="centerAndZoom"><MethodReference name="$OnVSAction" value="onCenterAndZoom"/></VSAction>
		<VSField name="latitude"><ValueProp name="raw" type="Double" null="true"/></VSField>
		<VSField name="longitude"><ValueProp name="raw" type="Double" null="true"/></VSField>
		<VSField name="zoom"><ValueProp name="raw" type="Integer" null="true"/></VSField>
	</VSGroup>
	<VSGroup name="Log">
		<VSAction name="nav-Log"><MethodReference name="$OnVSAction" value="onNavigation"/></VSAction>
		<VSField name="donut"><ValueProp name="raw" type="KString" null="true"/></VSField>
		<VSField name="elapsed"><ValueProp name="raw" type="String" null="true"/></VSField>
		<VSGroup name="LogItem"/>
	</VSGroup>
</VirtualSpace>
