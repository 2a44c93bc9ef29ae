<?xml version="1.0" encoding="UTF-8"?>
<VirtualSpace name="main">
	<ClassReference name="$class" value="cloud.normelin.icu.MainVS"/>
	<MethodReference name="$OnVSCreate" value="onCreate"/>
	<MethodReference name="$OnVSDestroy" value="onDestroy"/>
	<VSField name="version"><ValueProp name="raw" type="String" value=""/></VSField>
	<VSField name="localDate"><ValueProp name="raw" type="String" value=""/></VSField>
	<VSField name="localTime"><ValueProp name="raw" type="String" value=""/></VSField>
	<VSField name="elapsed"><ValueProp name="raw" type="String" value=""/></VSField>
	<VSField name="fullName"><ValueProp name="raw" type="String" value=""/></VSField>
	<VSField name="firstName"><ValueProp name="raw" type="String" value=""/></VSField>
	<VSField name="timeBeforeStart-large"><ValueProp name="raw" type="String" value=""/></VSField>
	<VSField name="timeBeforeStart-small"><ValueProp name="raw" type="String" value=""/></VSField>
	<VSField name="timeBeforeStart-small-i"><ValueProp name="raw" type="Integer" null="true"/></VSField>
	<VSField name="expedition-dateTime-start"><ValueProp name="raw" type="String" value=""/></VSField>
	<VSField name="expedition-dateTime-stop"><ValueProp name="raw" type="String" value=""/></VSField>
	<VSAction name="toggle-language"><MethodReference name="$OnVSAction" value="onToggleLanguage"/></VSAction>
	<VSAction name="signin-nav"><MethodReference name="$OnVSAction" value="onSignInNavigation"/></VSAction>
	<VSAction name="signout-nav"><MethodReference name="$OnVSAction" value="onSignoutNavigation"/></VSAction>
	<VSAction name="cancelSignInOut-action"><MethodReference name="$OnVSAction" value="onSignInOutCancel"/></VSAction>
	<VSAction name="openExternalLink"><MethodReference name="$OnVSAction" value="onOpenExternalLink"/></VSAction>
	<VSAction name="team-functions-nav"><MethodReference name="$OnVSAction" value="onNagivateToTeamFunctions"/></VSAction>
	<VSGroup name="home"/>
	<VSGroup name="gallery"/>
	<VSGroup name="video"/>
	<VSGroup name="signin">
		<VSField name="userName"><ValueProp name="raw" type="String" value=""/></VSField>
		<VSField name="password"><ValueProp name="raw" type="String" value=""/></VSField>
		<VSField name="rememberMe"><ValueProp name="raw" type="Boolean" value="false"/></VSField>
		<VSAction name="signin-action"><MethodReference name="$OnVSAction" value="onSignInAction"/></VSAction>
		<VSAction name="forgotPassword"><MethodReference name="$OnVSAction" value="onForgotPassword"/></VSAction>
	</VSGroup>
	<VSGroup name="log">
		<VSGroup name="details">
			<VSField name="id"><ValueProp name="raw" type="Long" null="true"/></VSField>
		</VSGroup>
	</VSGroup>
	<VSGroup name="overview">
		<VSField name="donut"><ValueProp name="raw" type="KString" null="true"/></VSField>
		<VSField name="collected-2019"><ValueProp name="raw" type="String" value=""/></VSField>
		<VSField name="collected-2019-i"><ValueProp name="raw" type="Integer" null="true"/></VSField>
		<VSField name="collected-2024"><ValueProp name="raw" type="String" value=""/></VSField>
		<VSField name="collected-2024-i"><ValueProp name="raw" type="Integer" null="true"/></VSField>
		<VSField name="removed"><ValueProp name="raw" type="String" value=""/></VSField>
		<VSField name="removed-i"><ValueProp name="raw" type="Integer" null="true"/></VSField>
		<VSField name="recycled"><ValueProp name="raw" type="String" value=""/></VSField>
		<VSField name="recycled-i"><ValueProp name="raw" type="Integer" null="true"/></VSField>
	</VSGroup>
	<VSGroup name="team">
		<VSAction name="change-pw-nav"><MethodReference name="$OnVSAction" value="onChangePasswordNavigation"/></VSAction>
		<VSAction name="change-email-nav"><MethodReference name="$OnVSAction" value="onChangeEmailNavigation"/></VSAction>
		<VSAction name="goto-team-admin"><MethodReference name="$OnVSAction" value="onGotoTeamAdmin"/></VSAction>
		<VSGroup name="signout">
			<VSField name="action"><ValueProp name="raw" type="Integer" value="0"/></VSField>
			<VSAction name="signout"><MethodReference name="$OnVSAction" value="onSignOutAction"/></VSAction>
		</VSGroup>
		<VSGroup name="admin">
			<VSAction name="log-entry-nav"><MethodReference name="$OnVSAction" value="onProcessDataNavigation"/></VSAction>
			<VSAction name="manualClockIn"><MethodReference name="$OnVSAction" value="onManualClockIn"/></VSAction>
			<VSAction name="manualClockOut"><MethodReference name="$OnVSAction" value="onManualClockOut"/></VSAction>
			<VSGroup name="log-entry">
				<VSField name="fullName"><ValueProp name="raw" type="String" value=""/></VSField>
				<VSField name="type">
					<ValueProp name="raw" type="Integer" value="-1"/>
					<MethodReference name="$OnVSChange" value="onLogEntryTypeChanged"/>
				</VSField>
				<VSField name="dateTime"><ValueProp name="raw" type="LocalDateTime" null="true"/></VSField>
				<VSField name="location"><ValueProp name="raw" type="Integer" null="true"/></VSField>
				<VSField name="method"><ValueProp name="raw" type="Integer" null="true"/></VSField>
				<VSField name="weight"><ValueProp name="raw" type="Integer" null="true"/></VSField>
				<VSField name="notes-en"><ValueProp name="raw" type="String" value=""/></VSField>
				<VSField name="notes-fr"><ValueProp name="raw" type="String" value=""/></VSField>
				<VSTable name="fullNames"><VSColumnHeader name="text"/></VSTable>
				<VSTable name="types"><VSColumnHeader name="text"/></VSTable>
				<VSTable name="locations"><VSColumnHeader name="text"/></VSTable>
				<VSTable name="methods"><VSColumnHeader name="text"/></VSTable>
				<VSAction name="translateToFrench"><MethodReference name="$OnVSAction" value="onTranslateNotesToFrench"/></VSAction>
				<VSAction name="translateToEnglish"><MethodReference name="$OnVSAction" value="onTranslateNotesToEnglish"/></VSAction>
				<VSAction name="setNowDateTime"><MethodReference name="$OnVSAction" value="setNowDateTime"/></VSAction>
				<VSAction name="clear-all"><MethodReference name="$OnVSAction" value="onClearAll"/></VSAction>
				<VSAction name="clear-en"><MethodReference name="$OnVSAction" value="onClearNotes_en"/></VSAction>
				<VSAction name="clear-fr"><MethodReference name="$OnVSAction" value="onClearNotes_fr"/></VSAction>
				<VSAction name="clear-notes"><MethodReference name="$OnVSAction" value="onClearNotes"/></VSAction>
				<VSAction name="submitData"><MethodReference name="$OnVSAction" value="onSubmitLogEntryData"/></VSAction>
				<VSAction name="cancel"><MethodReference name="$OnVSAction" value="onLogEntryCancel"/></VSAction>
				<VSAction name="deleteEntry"><MethodReference name="$OnVSAction" value="onDeleteLogEntry"/></VSAction>
			</VSGroup>
		</VSGroup>
	</VSGroup>
	<VSGroup name="change-pw">
		<VSField name="oldPassword"><ValueProp name="raw" type="String" value=""/></VSField>
		<VSField name="newPassword1"><ValueProp name="raw" type="String" value=""/></VSField>
		<VSField name="newPassword2"><ValueProp name="raw" type="String" value=""/></VSField>
		<VSAction name="changePassword"><MethodReference name="$OnVSAction" value="onChangePasswordChanged"/></VSAction>
		<VSAction name="cancel"><MethodReference name="$OnVSAction" value="onChangePasswordCanceled"/></VSAction>
	</VSGroup>
	<VSGroup name="change-email">
		<VSField name="password"><ValueProp name="raw" type="String" value=""/></VSField>
		<VSField name="email"><ValueProp name="raw" type="String" value=""/></VSField>
		<VSAction name="changeEmail"><MethodReference name="$OnVSAction" value="onEmailChange"/></VSAction>
		<VSAction name="cancel"><MethodReference name="$OnVSAction" value="onChangeEmailCanceled"/></VSAction>
	</VSGroup>
	<VSGroup name="about">
		<VSGroup name="teamMember">
			<VSAction name="close"><MethodReference name="$OnVSAction" value="onTeamMemberClose"/></VSAction>
		</VSGroup>
	</VSGroup>
	<VSGroup name="map">
		<VSGroup name="google">
			<VSField name="latitude"><ValueProp name="raw" type="Double" value="-24.375"/></VSField>
			<VSField name="longitude"><ValueProp name="raw" type="Double" value="-128.323"/></VSField>
			<VSField name="zoom"><ValueProp name="raw" type="Integer" value="12"/></VSField>
			<VSAction name="centerAndZoom"><MethodReference name="$OnVSAction" value="onCenterAndZoom"/></VSAction>
		</VSGroup>
	</VSGroup>
</VirtualSpace>
