/*
 * Builds the pre-chat setup for a Salesforce Live Agent session from the signed-in user. Fixed
 * labels, Salesforce field names and picklist options are held as companion constants.
 * getPrechatFieldsAndEntities turns them into two lists. The first list holds the user-data
 * entries, which are fixed values, user details and two form fields the user fills in. The second
 * list holds the entities that map those entries onto Salesforce records. Each entity field is
 * bound to the user-data object itself, so every entry must be built before the field that reads
 * it.
 */
package com.galnotro.maa.livechat

import com.salesforce.android.chat.core.model.ChatEntity
import com.salesforce.android.chat.core.model.ChatEntityField
import com.salesforce.android.chat.core.model.ChatUserData
import com.salesforce.android.chat.ui.model.PreChatPickListField
import com.salesforce.android.chat.ui.model.PreChatTextInputField
import com.galnotro.maa.data.User

class LiveChatUtils
{
    companion object
    {

        // These are the deployment identifiers for the chat service; of them, only
        // kSalesforceRecordTypeId is also sent as a pre-chat value below.
        val kSalesforceLiveAgentPod = "d.la3-c2-cdg.salesforceliveagent.com"
        val kSalesforceOrgId = "YOUR_SALESFORCE_ORG_ID"
        val kOpenInSalesforce1UrlString = "https://org.example/"
        val kSalesforceDeploymentId = "YOUR_SALESFORCE_DEPLOYMENT_ID"
        val kSalesforceMainButtonId = "YOUR_SALESFORCE_MAIN_BUTTON_ID"
        val kSalesforceDsButtonId = "YOUR_SALESFORCE_DS_BUTTON_ID"
        val kSalesforcePsButtonId = "YOUR_SALESFORCE_PS_BUTTON_ID"
        val kSalesforceRecordTypeId = "YOUR_SALESFORCE_RECORD_TYPE_ID"

        // These are the agent-facing labels and fixed values for the pre-chat entries.
        val subtypeLabel = "subtype"
        val subtypeValue = "Constituent TopLink Live Chat"
        val recordtypeidLabel = "recordtypeid"
        val accountIdLabel = "accountId"
        val accountIdEntityName = "AccountId"
        val firstNameLabel = "First Name"
        val lastNameLabel = "Last Name"
        val accountIdClabel = "accountIdC"
        val subjectLabel = "Subject"
        val caseOriginLabel = "Case Origin"
        val caseOriginValue = "Mobile"
        val questionTypeLabel = "Please select your question type"

        val caseEntityName = "Case"
        val caseIdTranscript = "CaseId"

        // These are API names of fields on the Salesforce Case object; the __c suffix marks custom
        // fields.
        val caseSubtypeFieldName = "CaseSubType__c"
        val recordTypeIdFieldName = "RecordTypeId"
        val subjectFieldName = "Subject"
        val questiontypeFieldName = "Chat_Question_Type__c"
        val caseOriginFieldName = "Origin"

        val accountEntityName = "Account"
        val accountIdFieldName = "accountId"
        val idFieldName = "Id"

        val contactFieldName = "Contact"
        val contactIdEntityField = "ContactId"
        val firstNameFieldName = "FirstName"
        val lastNameFieldName = "LastName"

        // Each option uses the same text as label and value, so the chosen text is stored as it is
        // in the question-type field.
        val eventRegistrationOption = PreChatPickListField.Option("Event registration and Logistics", "Event registration and Logistics")
        val intelligenceOption = PreChatPickListField.Option("Intelligence", "Intelligence")
        val eventsOption = PreChatPickListField.Option("My Agenda", "My Agenda")
        val communitiesOption = PreChatPickListField.Option("Communities / Initiatives / People", "Communities / Initiatives / People")
        val profileOption = PreChatPickListField.Option("Profile", "Profile")
        val otherOption = PreChatPickListField.Option("Other questions", "Other questions")

        // The user-data and entity lists are built in one pass because each entity field needs the
        // exact user-data object it maps from.
        fun getPrechatFieldsAndEntities(): Pair<ArrayList<ChatUserData>, ArrayList<ChatEntity>>
        {

            val userData = ArrayList<ChatUserData>()
            // With no current user, the id and both names fall back to empty strings rather than
            // null.
            val user = User.current
            val accountId = user?.id ?: ""
            val firstName = user?.first_name ?: ""
            val lastName = user?.last_name ?: ""

            // Each ChatUserData takes an agent label, a value, a flag that shows it to the agent,
            // and any transcript fields that also receive the value.
            val preChatSubtypeField = ChatUserData(subtypeLabel, subtypeValue, true, arrayOf())
            userData.add(preChatSubtypeField)

            val preChatRecordtypeidField = ChatUserData(recordtypeidLabel, kSalesforceRecordTypeId, true, arrayOf())
            userData.add(preChatRecordtypeidField)

            // The account id is also written to the transcript's AccountId field.
            val preChatAccountIdField = ChatUserData(accountIdLabel, accountId, true, arrayOf(accountIdEntityName))
            userData.add(preChatAccountIdField)

            val preChatFirstNameField = ChatUserData(firstNameLabel, firstName, true, arrayOf())
            userData.add(preChatFirstNameField)

            val preChatLastNameField = ChatUserData(lastNameLabel, lastName, true, arrayOf())
            userData.add(preChatLastNameField)

            // A second entry carries the same id under another label, and only the Contact lookup
            // below reads it.
            val preChatAccountIdField2 = ChatUserData(accountIdClabel, accountId, true, arrayOf())
            userData.add(preChatAccountIdField2)

            // This is a required text box the user types into; its answer is written to the new
            // Case's Subject.
            val subjectField = PreChatTextInputField.Builder()
                    .required(true)
                    .build(subjectLabel, subjectLabel)
            userData.add(subjectField)

            val preChatCaseOriginField = ChatUserData(caseOriginLabel, caseOriginValue, true, arrayOf())
            userData.add(preChatCaseOriginField)

            // This required picklist offers the six option constants above, and the chosen value
            // becomes the Case's question type.
            val questionField =
                    PreChatPickListField.Builder()
                            .required(true)
                            .addOption(eventRegistrationOption)
                            .addOption(intelligenceOption)
                            .addOption(eventsOption)
                            .addOption(communitiesOption)
                            .addOption(profileOption)
                            .addOption(otherOption)
                            .build(questionTypeLabel, questiontypeFieldName)

            userData.add(questionField)

            val chatEntities = ArrayList<ChatEntity>()

            // All Case fields use doCreate true and doFind false, so their values are written to a
            // new Case and never used to search.
            val subTypeField = ChatEntityField.Builder()
                    .isExactMatch(false)
                    .doCreate(true)
                    .doFind(false)
                    .build(caseSubtypeFieldName, preChatSubtypeField)

            val recordTypeIdField = ChatEntityField.Builder()
                    .isExactMatch(false)
                    .doCreate(true)
                    .doFind(false)
                    .build(recordTypeIdFieldName, preChatRecordtypeidField)

            val subjectEntityField = ChatEntityField.Builder()
                    .isExactMatch(true)
                    .doCreate(true)
                    .doFind(false)
                    .build(subjectFieldName, subjectField)

            val questiontypeEntityField = ChatEntityField.Builder()
                    .isExactMatch(true)
                    .doCreate(true)
                    .doFind(false)
                    .build(questiontypeFieldName, questionField)

            val originField = ChatEntityField.Builder()
                    .isExactMatch(true)
                    .doCreate(true)
                    .doFind(false)
                    .build(caseOriginFieldName, preChatCaseOriginField)

            // The new Case's id is stored in the transcript's CaseId field.
            val caseEntity = ChatEntity.Builder()
                    .linkToTranscriptField(caseIdTranscript)
                    .addChatEntityField(subTypeField)
                    .addChatEntityField(recordTypeIdField)
                    .addChatEntityField(subjectEntityField)
                    .addChatEntityField(questiontypeEntityField)
                    .addChatEntityField(originField)
                    .build(caseEntityName)

            chatEntities.add(caseEntity)

            // The Account is only looked up, matching its Id exactly against the user's id, and it
            // is never created.
            val accountIdField = ChatEntityField.Builder()
                    .isExactMatch(true)
                    .doCreate(false)
                    .doFind(true)
                    .build(idFieldName, preChatAccountIdField)

            // This entity must be built after caseEntity because it writes the found Account into
            // the Case's AccountId field. It also writes that Account into the transcript, and
            // showOnCreate opens the record for the agent.
            val accountEntity = ChatEntity.Builder()
                    .linkToAnotherSalesforceObject(caseEntity, accountIdEntityName)
                    .linkToTranscriptField(accountIdEntityName)
                    .addChatEntityField(accountIdField)
                    .showOnCreate(true)
                    .build(accountEntityName)

            chatEntities.add(accountEntity)

            // The Contact is found only when accountId, FirstName and LastName all match exactly;
            // it is never created.
            val accountIdFieldFromContact = ChatEntityField.Builder()
                    .isExactMatch(true)
                    .doCreate(false)
                    .doFind(true)
                    .build(accountIdFieldName, preChatAccountIdField2)

            val firstnameField = ChatEntityField.Builder()
                    .isExactMatch(true)
                    .doCreate(false)
                    .doFind(true)
                    .build(firstNameFieldName, preChatFirstNameField)

            val lastnameField = ChatEntityField.Builder()
                    .isExactMatch(true)
                    .doCreate(false)
                    .doFind(true)
                    .build(lastNameFieldName, preChatLastNameField)


            // The found Contact fills the Case's ContactId and the transcript's ContactId, and it
            // is not shown to the agent when created.
            val contactEntity = ChatEntity.Builder()
                    .linkToAnotherSalesforceObject(caseEntity, contactIdEntityField)
                    .linkToTranscriptField(contactIdEntityField)
                    .addChatEntityField(accountIdFieldFromContact)
                    .addChatEntityField(firstnameField)
                    .addChatEntityField(lastnameField)
                    .showOnCreate(false)
                    .build(contactFieldName)
            chatEntities.add(contactEntity)

            // The first list is the user data and the second is the entities: Case first, then
            // Account, then Contact.
            return Pair(userData, chatEntities)
        }
    }
}
