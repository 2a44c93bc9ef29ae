<?xml version="1.0" encoding="UTF-8"?>
<VirtualSpace name="fun-fact">
	<ClassReference name="$class" value="cloud.normelin.icu.FunFact"/>
	<MethodReference name="$OnVSCreate" value="onCreate"/>
	<VSField name="fullName">
		<ValueProp name="raw" type="String" value=""/>
		<MethodReference name="$OnVSChange" value="onTeamMemberNameChanged"/>
	</VSField>
	<VSField name="dateTime"><ValueProp name="raw" type="LocalDateTime" null="true"/></VSField>
	<VSField name="notes-en"><ValueProp name="raw" type="String" value=""/></VSField>
	<VSField name="notes-fr"><ValueProp name="raw" type="String" value=""/></VSField>
	<VSTable name="teamMembers"><VSColumnHeader name="text"/></VSTable>
	<VSAction name="toggle-language"><MethodReference name="$OnVSAction" value="onToggleLanguage"/></VSAction>
	<VSAction name="currentDateTime"><MethodReference name="$OnVSAction" value="onSetCurrentDateTime"/></VSAction>
	<VSAction name="translateToFrench"><MethodReference name="$OnVSAction" value="onTranslateNotesToFrench"/></VSAction>
	<VSAction name="translateToEnglish"><MethodReference name="$OnVSAction" value="onTranslateNotesToEnglish"/></VSAction>
	<VSAction name="clearNotes"><MethodReference name="$OnVSAction" value="onClearNotes"/></VSAction>
	<VSAction name="submit"><MethodReference name="$OnVSAction" value="onSubmit"/></VSAction>
</VirtualSpace>
