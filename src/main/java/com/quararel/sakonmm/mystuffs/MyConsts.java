package com.quararel.sakonmm.mystuffs;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.MDMDetails;

/**
 * Values the screens share: preference keys, endpoint URLs, user messages, request codes and
 * tokens, with the helpers that format phone numbers and build the URLs that take an argument.
 */
public final class MyConsts {

    private MyConsts() {
    }

    //------------------------------------------------------------------------------ Settings

    /**
     * Address of the company's API, read once from the system property "sakonmm.api". Every URL
     * below is built on it, so it must end with "/".
     */
    public static final String API_BASE_URL = System.getProperty("sakonmm.api", "https://api.quararel.example/");

    // The mail server that sends the enrollment mail (settings "sakonmm.smtp.host" and ".port")
    public static final String SMTP_HOST = System.getProperty("sakonmm.smtp.host", "smtp.mailgun.org");
    public static final String SMTP_PORT = System.getProperty("sakonmm.smtp.port", "465");
    // The sender accounts' password, from the setting "sakonmm.smtp.password", not from the app
    public static final String SMTP_PASSWORD = System.getProperty("sakonmm.smtp.password", "");

    // The single sign-on page (setting "sakonmm.sso")
    public static final String SSO_LOGIN_URL = System.getProperty("sakonmm.sso", "https://idp.sso-portal.example/adfs/ls/idpinitiatedsignon.aspx");

    //------------------------------------------------------------------------------ Preference keys

    // Sent as header gsg-auth with every API call
    public static final String KEY_AUTH_TOKEN = "Token";
    // The organization level, sent as header gsg-org
    public static final String KEY_LEVEL_VALUE = "LevelValue";
    // The signed-in user's own email address
    public static final String KEY_EMAIL = "Email";
    public static final String KEY_USER_ID = "UserId";

    // Profile fields, one key per field of the user record
    public static final String KEY_FIRST_NAME = "FirstName";
    public static final String KEY_LAST_NAME = "LastName";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_TYPE_ID = "TypeId";
    public static final String KEY_MOBILE = "Mobile";
    public static final String KEY_DESK_PHONE = "DeskPhone";
    public static final String KEY_STATUS_ID = "StatusId";
    public static final String KEY_EMPLOYEE_ID = "EmployeeId";
    public static final String KEY_MOBILITY_TYPE = "MobilityType";
    public static final String KEY_VIP = "VIP";
    public static final String KEY_DEPARTMENT = "Department";
    public static final String KEY_MANAGER_ID = "ManagerId";
    public static final String KEY_MANAGER_NAME = "ManagerName";
    public static final String KEY_COST_CENTER = "CostCenter";
    public static final String KEY_BUSINESS_UNIT = "BusinessUnit";
    public static final String KEY_BUSINESS_GROUP = "BusinessGroup";
    public static final String KEY_ACCOUNT_CODE = "AccountCode";
    public static final String KEY_BUSINESS_LOCATION = "BusinessLocation";
    public static final String KEY_BUSINESS_ENTITY = "BusinessEntity";

    // Boolean, true once a profile has been loaded; false after logout or a password change
    public static final String KEY_LOGGED_IN = "LoggedIn";
    // Int, the setup screen to resume: 0 Walkthrough2, 1 Congratulations, 2 OnBoarding, 3 Policies, 4 MainPage
    public static final String KEY_ONBOARDING_STEP = "OnboardingStep";
    // Int, 0 for a new or changed account, 1 once its preferences are loaded, 2 once set up (login screen)
    public static final String KEY_LOGIN_STATE = "LoginState";
    // Reset to NOT_AVAILABLE when another account signs in
    public static final String KEY_USER_STATE = "UserState";
    // Boolean, true once ForgotPassword has been shown
    public static final String KEY_FORGOT_PASSWORD_SHOWN = "FORGETPASSWORD";

    // Contacts from the user's preferences
    public static final String KEY_SUPPORT_PHONE = "ContactSupportPhoneNumber";
    public static final String KEY_SUPPORT_EMAIL = "SpecialistEmail";

    // Int, unread feed entries shown on the feeds badge
    public static final String KEY_FEED_COUNT = "FeedCount";

    // LinkedIn connection
    public static final String LINKEDIN_CONNECTED = "LinkedInConnected";
    public static final String PROFILE_PICTURE = "ProfilePicture";
    public static final String KEY_LINKEDIN_EMAIL = "LinkedInEmail";

    // The number registered with the one-time code, and its country code
    public static final String PHONE_NUMBER_KEY = "PhoneNumber";
    public static final String COUNTRY_CODE_KEY = "CountryCode";

    public static final String OTHER_REQ_PENDING = "OtherRequestPending";
    public static final String KEY_INVOICE_STATUS = "InvoiceStatus";
    public static final String KEY_CAMERA_DENIED = "CameraDenied";
    public static final String KEY_MDM_APP = "MdmApp";
    public static final String KEY_STAKE_RATE = "StakeRate";

    //------------------------------------------------------------------------------ Extras, codes, tokens

    public static final String TICKET_ID = "TicketId";
    // The manifest's FileProvider, through which a mail app reads the policy PDFs
    public static final String FILE_PROVIDER_AUTHORITY = "com.quararel.sakonmm.fileprovider";
    public static final int SSO_REQUEST_CODE = 101;

    public static final String MIXPANEL_TOKEN = "5c8e2f47a1b93d06e4f7a82c19b5d3e0";

    //------------------------------------------------------------------------------ Endpoints

    public static final String LOGIN_URL = API_BASE_URL + "auth/login";
    public static final String FORGOT_PASSWORD_URL = API_BASE_URL + "auth/forgotpassword";
    public static final String CHANGE_PASSWORD_URL = API_BASE_URL + "auth/changepassword";
    // Followed by the SSO token
    public static final String GET_USER_URL = API_BASE_URL + "auth/user/";
    // Followed by the level value and "/2"
    public static final String ORGANIZATION_URL = API_BASE_URL + "auth/organization/";
    public static final String USER_PREFERENCE_URL = API_BASE_URL + "auth/userpreference";
    public static final String SELF_SERVICE_TICKETS_URL = API_BASE_URL + "auth/selfservicetickets";

    // Collections; a caller appends "(" + id + ")" for one entry
    public static final String USERS_URL = API_BASE_URL + "odata/Users";
    public static final String TICKETS_URL = API_BASE_URL + "odata/Tickets";
    public static final String FILES_URL = API_BASE_URL + "odata/Files";
    public static final String TICKET_FILES_URL = API_BASE_URL + "odata/TicketFiles";
    public static final String SERVICE_NUMBERS_URL = API_BASE_URL + "odata/ServiceNumbers";
    public static final String WIRELESS_DEVICES_URL = API_BASE_URL + "odata/WirelessDevices";
    public static final String MDM_DEVICES_URL = API_BASE_URL + "odata/Devices";

    public static final String LINKEDIN_PROFILE_URL = API_BASE_URL + "linkedin/me";

    // SMS gateway: POST form Body, From, To with Basic auth SMS_API_USER:SMS_API_PASSWORD. The
    // account comes from the settings "sakonmm.sms.user" and "sakonmm.sms.password", not from the app.
    public static final String SMS_API_USER = System.getProperty("sakonmm.sms.user", "");
    public static final String SMS_API_PASSWORD = System.getProperty("sakonmm.sms.password", "");
    public static final String SMS_API_URL = API_BASE_URL + "sms/Accounts/" + SMS_API_USER + "/Messages.json";

    /**
     * The devices on one wireless line.
     */
    public static String wirelessLineDevicesUrl(String wirelessNumberId) {
        return SERVICE_NUMBERS_URL + "(" + wirelessNumberId + ")/Devices";
    }

    /**
     * The charges of one line's latest invoice.
     */
    public static String costBreakupUrl(String lineId) {
        return SERVICE_NUMBERS_URL + "(" + lineId + ")/CostBreakup";
    }

    /**
     * The user's invoice totals for the last number of months, newest first.
     */
    public static String costHistoryUrl(int months) {
        return API_BASE_URL + "odata/CostHistory?months=" + months;
    }

    //------------------------------------------------------------------------------ Placeholder

    // Shown for a missing value; also what MyPrefs.getString returns for a missing key
    public static final String NOT_AVAILABLE = "N/A";

    //------------------------------------------------------------------------------ Messages

    public static final String NETWORK_ERROR_MESSAGE = "No internet connection. Please check your connection and try again.";
    public static final String GENERIC_ERROR_MESSAGE = "Something went wrong. Please try again.";
    public static final String MSG_SERVER_ERROR = "The server could not complete the request. Please try again later.";
    public static final String MSG_SESSION_EXPIRED = "Your session has expired. Please log in again.";
    public static final String EMPTY_FIELDS_MESSAGE = "Please fill in all the fields.";
    public static final String EMPTY_EMAIL_MESSAGE = "Please enter your email address.";
    public static final String INVALID_EMAIL_MESSAGE = "Please enter a valid email address.";
    public static final String EMPTY_PASSWORD_MESSAGE = "Please enter your password.";
    public static final String EMPTY_DESCRIPTION_MESSAGE = "Please describe your request.";
    public static final String PHONE_REQUIRED_MSG = "Please enter a phone number.";
    public static final String PASSWORDS_DONT_MATCH = "The new passwords do not match.";

    // Fingerprint prompt
    public static final String FP_SCAN_MSG = "Touch the fingerprint sensor to log in.";
    public static final String FP_KEYGUARD_NOT_SECURE_MSG = "Set up a screen lock in your phone's settings to log in with your fingerprint.";
    public static final String FP_NO_FINGERPRINTS_MSG = "Add a fingerprint in your phone's settings to log in with it.";
    public static final String authFailedMessage = "Fingerprint not recognized. Please try again.";

    // Stipend invoice
    public static final String DIALOG_OK = "OK";
    public static final String DIALOG_CANCEL = "Cancel";
    public static final String MSG_CONFIRM_UPLOAD = "Upload this invoice?";
    public static final String MSG_CONFIRM_CANCEL = "Cancel this invoice?";
    public static final String MSG_CAMERA_BLOCKED = "Camera access is off for this app. Allow it in your phone's settings to scan an invoice.";
    public static final String MSG_CAMERA_DENIED = "The camera is needed to scan an invoice.";
    public static final String TEXT_PENDING = "Pending";
    public static final String TEXT_APPROVED = "Approved";
    public static final String TEXT_COMPLETED = "Completed";
    public static final String TEXT_CANCELLED = "Cancelled";
    public static final String UPLOAD_TEXT = "Upload invoice";
    public static final String UPLOADED_TEXT = "Invoice uploaded";
    public static final String SELECT_DEVICE_PROMPT = "Select a device";
    public static final String requestTitle = "Invoice uploaded";
    public static final String requestMessage = "Your invoice has been submitted. You will hear back from the support team shortly.";
    public static final String requestErrorTitle = "Invoice cancelled";
    public static final String requestErrorMessage = "Your invoice has been cancelled.";

    // Feed entries
    public static final String FEED_INVOICE_UPLOADED = "Your stipend invoice has been uploaded.";
    public static final String FEED_INVOICE_CANCELLED = "You cancelled your stipend invoice.";
    public static final String FEED_INVOICE_14 = "Your stipend invoice has been approved.";
    public static final String FEED_INVOICE_15 = "Your stipend invoice has been cancelled.";
    public static final String FEED_REQUEST_14 = "Your request has been completed.";
    public static final String FEED_REQUEST_15 = "Your request has been cancelled.";

    // Tickets
    public static final String UNASSIGNED_TEXT = "Unassigned";
    public static final String NO_OPEN_TICKETS = "You have no open requests.";
    public static final String NO_CLOSED_TICKETS = "You have no closed requests.";

    // Screen titles
    public static final String BYOD_TITLE = "BYOD Policy";
    public static final String PRIVACY_POLICY_TITLE = "Privacy Policy";
    public static final String USER_AGREEMENT_TITLE = "User Agreement";
    public static final String INTERNATIONAL_PLAN_TITLE = "International Plan";
    public static final String MDM_TITLE = "Device Details";
    public static final String WIRELESS_TITLE = "Wireless Details";
    public static final String SERVICE_DETAILS_TITLE = "Service Details";
    public static final String TITLE_INVOICE_UPLOAD = "BYOD Stipend";
    public static final String MDM_SUPPORT_TITLE = "Device Support";

    //------------------------------------------------------------------------------ Phone numbers

    /**
     * Digits only, and at most the last ten, so the same number written with or without a country
     * code, spaces or punctuation compares equal. A null number gives "".
     */
    public static String normalizePhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }
        String digits = phoneNumber.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /**
     * A stored number for display: ten digits as "(555) 555-0100", eleven starting with 1 as
     * "+1 (555) 555-0100", any other length as given. A number without digits (missing, empty or
     * the "N/A" placeholder) gives NOT_AVAILABLE.
     */
    public static String formatPhoneNumber(String phoneNumber) {
        String digits = phoneNumber == null ? "" : phoneNumber.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return NOT_AVAILABLE;
        }
        if (digits.length() == 11 && digits.startsWith("1")) {
            return "+1 " + formatPhoneNumber(digits.substring(1));
        }
        if (digits.length() == 10) {
            return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
        }
        return phoneNumber;
    }

    //------------------------------------------------------------------------------ Carriers

    /**
     * The logo of a carrier id; carriers without a logo of their own share one. The activity is the
     * screen showing it.
     */
    public static int getCarrierIcon(String carrierId, MyActivity activity) {
        switch (carrierId) {
            case "1642":
                return R.drawable.carrier_att;
            case "1646":
                return R.drawable.carrier_sprint;
            case "1652":
                return R.drawable.carrier_verizon;
            case "1653":
            case "2216":
                return R.drawable.carrier_vodafone;
            case "2179":
            case "2183":
                return R.drawable.carrier_tmobile;
            default:
                return R.drawable.carrier_other;
        }
    }

    /**
     * The name of a carrier id, from the table MDMDetails shows; NOT_AVAILABLE for an unknown id.
     */
    public static String carrierName(String carrierId) {
        return MDMDetails.lookupCarrierName(carrierId);
    }
}
