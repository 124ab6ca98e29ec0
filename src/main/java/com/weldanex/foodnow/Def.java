/*
 * Shared constants for the app, gathered as static final fields of one class that is never
 * instantiated in the shown code. They cover the server base URL and the path suffixes added to
 * it, preference and bundle keys, XMPP account and resource names, broadcast action names,
 * fragment tags, request and state codes, and the Spanish labels written to service logs.
 * Functions reads webServer and categories from here to build image URLs. The other values only
 * act as shared keys, so any code that writes a key and any code that reads it must use the same
 * field.
 */
package com.weldanex.foodnow;

public class Def {

    //Server
    public static final String webServer = "http://www.app-server.example/";

    /**
     * webServerG holds the same base as webServer. Keep the trailing slash, because other code
     * appends paths straight after it.
     */
    public static final String webServerG = "http://www.app-server.example/";
    /**
     * Suffixes from here to shippingrate/webShippingRestaurantDiscount start with "/" and are
     * meant to follow a base or prefix, unlike webTime below.
     */
    public static final String webMainMenuAuxiliar = "/mainaux";
    public static final String webMainMenu = "/main";
    public static final String webMenu = "/menu";
    public static final String operativeRestaurants = "/operativerestaurants";
    public static final String outofstock = "/outofstock";
    public static final String shippingrate = "/inshipping";
    public static final String webShippingRate = "/shipping";
    public static final String webPaymentMethod = "/paymentm";
    public static final String webShippingRestaurantDiscount = "/discount";
    /**
     * Unlike the suffixes above, webTime is a complete URL on its own and is used as is.
     */
    public static final String webTime = "http://app-server.example/morelia/date.php";

    //Preferences
    public static final String activeRestaurants_key = "activeRestaurants", shippingRate_key = "internalShipping", default_key = "default";

    //Countries
    public static final String cities = "cityList";

    //Xmpp
    public static final String xmpp_serverName = "app-server.example";
    /**
     * xmpp_chat and xmpp_at are fragments that are joined with xmpp_serverName and the user names
     * on the next lines.
     */
    public static final String xmpp_chat = "chat";
    public static final String xmpp_at = "@", xmpp_user_log = "user_log",
            xmpp_admin_user = "usuario", xmpp_admin_newacc = "adminaltas", xmpp_admin_services = "pedidos",
            xmpp_admin_acc = "administrador", xmpp_newuserName = "nuevousuario", xmpp_newuserPass = "YOUR_XMPP_PASSWORD";

    /**
     * Kept as its own constant, apart from the admin group above it.
     */
    public static final String xmpp_shipping_admin = "reparto";

    /**
     * The next three lines are human-readable action strings, so changing their text changes the
     * actions they identify.
     */
    public static final String action_service_update = "Servicio actualizado";
    public static final String action_foodnow_open = "Mostrar foodnow";
    public static final String action_new_chat_message = "Nuevo mensaje";

    /**
     * br_ values are extra keys for broadcasts. The bundle_ values are argument keys; only their
     * uniqueness matters, not their content.
     */
    public static final String br_action = "br_action", br_signup = "sup", br_id = "id";
    public static final String bundle_bool = "bundle_bool", bundle = "bundle", bundle_jid = "3MXq9k", bundle_sms = "u6Sw5J", bundle_comboid = "kMR5zt", bundle_menuid = "nA8qgP", bundle_mealid = "Pq9a3m", bundle_mealobject = "wZ47cF", bundle_parentid = "kRmr3Z", bundle_restid = "CkK3Uj", bundle_bottomsheet = "cmL9tW";
    public static final String br_status = "status", br_cities = "cit", br_sent = "br_sent";
    /**
     * This is Android's standard broadcast action for an incoming SMS, so it must match the
     * platform string exactly.
     */
    public static final String smsTelephony = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Short action names for XMPP connection, sent-message and handle-message broadcasts. They
     * must stay distinct from each other.
     */
    public static final String xmppAUpdateConn = "xmauc", xmppAMessageSent = "xmams", xmppAHandleMsg = "xmahm";

    /**
     * mid_ values tag the kinds of messages. Sender and receiver must agree on each one.
     */
    public static final String mid_foodnow = "foodnmsg", mid_userlog = "newuslog", mid_reglog = "reguslog", mid_foodnowformat = "foodnfrmsg", mid_foodnowrequest = "foodnreqmsg", mid_foodnowupdate = "foodnupdmsg", mid_rate = "midrate";

    /**
     * Three-letter status codes compared against server replies. Any change has to match what the
     * server sends.
     */
    public static final String OK_RESPONSE = "OK", ERROR_RESPONSE = "ERR", WRONG_REQUEST = "WRQ";
    /**
     * An action name kept apart from xmppAUpdateConn and the others, so broadcasts for updating an
     * adapter can be told apart.
     */
    public static final String xmppUpdateAdapter = "xmupa";

    //Actions:
    public static final String action_register = "register";

    //Registration states:
    public static final int regInit = 3000, regWaitingSms = 3001, regComplete = 3002, regEdit = 3003, regSmsResponse = 3004;

    //Chat:
    public static final int CHAT_MESSAGE = 900000;

    //Codes
    public static final int REQUEST_CODE_ASK_PERMISSION_SMS = 700, REQUEST_CODE_ASK_PERMISSION_GPS = 701, REQUEST_CODE_ASK_PERMISSION_EXTERNALSTORAGE = 702;

    //Fragment tags
    public static final String ftag_accountSMS = "F626uA", ftag_accountSignUp = "F262uA", ftag_map = "bQD3MP", ftag_bottomSheetTag = "yPtS4J", ftag_rating = "ftr", ftag_chat = "chattag", ftag_bottomSheetService = "ftagser", ftag_food = "kS6jGV", ftag_categories = "U8LywQ", ftag_meals = "5hnzRt", ftag_menus = "8AFcMV", ftag_shoppingCart = "Qz4GdA", ftag_combo = "wyFM4T", ftag_mainmenu = "a679BD", ftag_creditcard = "G8XQys", ftag_resume = "resume", ftag_restaurantpromos = "aAJw3M", ftag_serviceList = "2QVfg7";

    //Stack:
    public static final String empty_stack = "3s2wXc";

    //Google places:
    public static final int google_places_intent_code = 10000, location_intent_code = 9000;

    //Date:
    public static final String dateformat = "yyMMddHHmmss"; //YY MM DD HH mm ss

    //Db logs:
    public static final String log_serviceCreated = "Servicio creado", log_preparing = "Prepando pedido", log_serviceShipped = "Pedido enviado", log_serviceCanceled = "Servicio cancelado";   //Labels
    /**
     * The log_ labels are stored text, so renaming one separates new entries from old ones.
     */
    public static final String log_serviceError = "Error en el servicio", log_serviceRated = "------------------------------------------------------------------------", log_servicetimeout = "Error timeout";
    /**
     * log_paymentError ends with a colon, so a detail is expected to follow it.
     */
    public static final String log_serviceCancelRequest = "Intento de cancelar servicio", log_serviceComplete = "Servicio terminado", log_pendingPayment = "Pago pendiente", log_paymentComplete = "Pago exitoso", log_paymentError = "Error en el pago:", log_estimatedTime = "Tiempo estimado de preparación";
    /**
     * log_auth keeps a trailing space, so it is meant to be joined directly with further text.
     */
    public static final String log_auth = "Autorización ", log_auth_number = "Número de autorización:", log_score = "Puntuación:", log_serviceFinalComments = "Comentarios", log_oldServiceCreated = "Servicio creado antiguo";
    /**
     * The payment method labels used in logs. Compare payment_ and CMD_ below, which use different
     * spellings for the same methods.
     */
    public static final String log_paymentMTerminal = "Terminal", log_paymentMCash = "Efectivo", log_paymentMOpenpay = "Openpay";

    //Key Log:
    public static final String keylog_comments = "Comentarios", keylog_rate = "Calificacion";

    /**
     * A shared animation duration, reused so that animations stay consistent.
     */
    public static final int anim_duration = 300;

    //MainMenu
    public static final String parent_root = "5kBu2t", sizes = "tamaños", categorylist = "categorylist", categories = "categorias", size = "tamaño", main_shipping = "mainsh";
    /**
     * One short key per weekday plus a key for the buddies list. All must stay unique.
     */
    public static final String key_monday = "km", key_tuesday = "kt", key_wednesday = "kw", key_thursday = "kh", key_friday = "kf", key_saturday = "ks", key_sunday = "ku", buddies = "buds";
    /**
     * type_ values label the kind of each stored or received record. Each tag must be unique, or
     * two kinds would be read as one.
     */
    public static final String type_categories = "catego", type_null = "bXq3SV", type_mainmenu = "mainm", type_outofstock = "outofstock", type_restaurant = "resta", type_meal = "yxCv6H", type_menu = "f38hXT", type_discount = "disco", type_shipping = "shipp", type_paymentMethod = "paymm", type_date = "adate", type_cities = "cities", type_mainmenu_aux = "maina", type_shipping_range = "shipr", type_operative_restaurants = "oprids";
    /**
     * Discount kinds and offer codes. offer_2x1 and offer_3x2 are written as digit pairs.
     */
    public static final String discount_type_percentage = "perc", discount_type_cash = "cash", offer_2x1 = "21", offer_3x2 = "32", offer_2ndDis = "2n", offer_discount = "di";
    /**
     * paym_cash and discount_type_cash share the value "cash". They are only told apart by the
     * field in which they appear.
     */
    public static final String paym_cash = "cash", paym_card = "card", paym_online = "online", type_rating = "ratky", ratingkeys = "ratingkeys";
    public static final String payment_cash = "efectivo", payment_online = "openpay", payment_terminal = "terminal";
    /**
     * CMD_CASH and CMD_TERMINAL carry the same text as log_paymentMCash and log_paymentMTerminal.
     */
    public static final String restaurants_key = "restaurants", serviceListKey = "serviceList", serviceKey = "ServiceKey", CMD_CASH = "Efectivo", CMD_TERMINAL = "Terminal", lastPaymentMethod = "klpm", storedCart = "storedSCart";

    //Comands
    public static final int SERVICE_RECEIVED = 100000, SERVICE_COOKING = 200000, SERVICE_SHIPPED = 300000, SERVICE_COMPLETED = 400000, SERVICE_CANCELED = 500000, SERVICE_CANCELEDREQUEST = 600000;

    /**
     * The file name of the profile picture. FNDir on the next line names the media folder that the
     * app's files go into.
     */
    public static final String AccountProfilePicturePath = "profilepicture";
    public static final String FNDir = "FoodnowMedia";
    /**
     * privacy and termsandcontditions point at the same document. key_vcard is an unrelated key
     * declared on the same line.
     */
    public static final String privacy = "https://legal-site.example/avisos/terminos_condiciones.pdf", termsandcontditions = "https://legal-site.example/avisos/terminos_condiciones.pdf", key_vcard = "cf4XH9";
    public static final String serviceNotificationAction = "sernoaction";
}
