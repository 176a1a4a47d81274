package com.galrotia.nlstore.network;

import android.content.Context;
import android.util.Log;
import android.webkit.URLUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Endpoint addresses. Full URLs are used as given; short relative paths are meant to be appended
 * to a base address.
 */
public abstract class NLUrls
{
    // *** URL для подключения
    public static final String NLSTART = "https://www.shop-host.example";
    private static String BASE_URL_RES;
    private static final String STYLE_FOR_WEB_IMAGES = "<style>img{max-width: 100% !important; height: auto !important;}</style>";
    public static final String NOTIFICATIONS = "https://shop-host.example/catalog/mobileapp/notifications/user-notifications/?page=1";
    public static final String NOTIFICATIONS_UNREAD_COUNT = "https://shop-host.example/catalog/mobileapp/notifications/user-notifications-unread-count/";
    public static final String NOTIFICATIONS_MARK_RECEIVED = "https://shop-host.example/catalog/mobileapp/notifications/mark-notification-received/";
    /**
     * Placeholders in braces are filled per request, e.g. {city_id}.
     */
    public static final String STARTER_OFFERS = "https://shop-host.example/api/catalog3/starter-offers/{city_id}/";
    public static final String REGISTRATION_CITY = "https://shop-host.example/api/managers/registration/city/";
    public static final String PRODUCT_REVIEW = "https://shop-host.example/api/catalog3/product-reviews/{product_id}/";
    /**
     * Relative path with a trailing slash so it can be joined to a base ending in a slash.
     */
    public static final String JOIN_CLIENT_CLUB = "join-client-club/"; // Submit Join Client Club
    public static final String CERTIFICATES = "https://shop-host.example/api/catalog3/certificates/{category_id}/";



    public static final String TEMPLATE  = "https://www.shop-host.example/api/catalog3/v1/template/";
    public static final String TEMPLATE_ID  = "https://www.shop-host.example/api/catalog3/v1/template/{id}/";
    public static final String CLIENT_LIST  = "https://www.shop-host.example/api/catalog3/v1/client/";
    public static final String CONTACTS_REGIONS = "https://www.shop-host.example/api/catalog3/v1/contacts/regions/";
    public static final String CONTACTS_REGION_BY_ID = "https://www.shop-host.example/api/catalog3/v1/contacts/regions/{region_id}/";
    public static final String CONTACTS_MAP_POINTS  = "https://www.shop-host.example/api/catalog3/v1/contacts/map-points/";
    public static final String CITY  = "https://www.shop-host.example/api/catalog3/v1/city/";
    public static final String CART    = "https://www.shop-host.example/api/catalog3/v1/cart/";
    public static final String CART_TO_URL    = "https://www.shop-host.example/api/catalog3/v1/cart-to-url/";
    public static final String VALIDATE_ORDER = "https://www.shop-host.example/api/catalog3/v1/validate-order/";
    /**
     * The query flag asks the server to include a deep link in the create-order reply.
     */
    public static final String CREATE_ORDER =  "https://www.shop-host.example/api/catalog3/v1/create-order/?expect_deep_link=true";
    public static final String DELIVERY_TYPES = "https://www.shop-host.example/api/catalog3/v1/delivery-types/";
    public static final String DEVICES = "https://www.shop-host.example/api/catalog3/device/";

    public static final String DELIVERY_OFFICES = "https://www.shop-host.example/api/catalog3/v1/delivery-offices/";
    public static final String DELIVERY_OFFICE_DETAILS = "https://www.shop-host.example/api/catalog3/v1/delivery-office-details/";

    public static final String DELIVERY_VARIANTS = "https://www.shop-host.example/api/catalog3/v1/delivery-variants/";
    public static final String BANNERS      =         "https://www.shop-host.example/catalog/mobileapp/banners"; //Banners
    // *** Эндпоинты авторизации и регистрации ***
    public static final String LOGIN                = "login/"; // Запрос логина

    public static final String PROFILE              = "profile/"; // Запрос данных профиля
    public static final String REGISTER             = "registration/"; // Запрос регистрации
    public static final String REGISTER_MANAGER     = "registration-manager/"; // Регистрация менеджера
    public static final String MANAGER_INFO         = "manager-brief/"; // Получение данных о менеджере
    public static final String MANAGER_DOWNLINE     = "manager-downline/"; // Данные о зарегистрированных
    public static final String MANAGER_STATEMENT    = "manager-statement/"; // Данные о заработанных
    public static final String DOWNLINE2            = "downline/get-data/";

    public static final String REFERRAL_LINKS       = "ref/"; // Запрос реферальных ссылок


    public static final String REGISTER_CLIENT      = "create-client-step1/"; // 1я часть клиентской регистрации
    public static final String REGISTER_CLIENT2     = "create-client-step2/"; // 2я часть клиентской регистрации
    @Deprecated
    public static final String ADD_CHECKOUT_TEMPLATE= "templates/add/"; // Добавлениe шаблона корзины
    @Deprecated
    public static final String DEL_CHECKOUT_TEMPLATE= "templates/del/"; // Удаление шаблона корзины
    @Deprecated
    public static final String GET_CHECKOUT_TEMPLATE= "templates/get/"; // Получение шаблона корзины
    @Deprecated
    public static final String GET_CHECKOUT_TEMPLATE_LIST= "templates/list/"; // Список шаблонов корзины

    public static final String NEED_MANAGER     = "i-need-manager/"; // Закрепиться за номером телефона менеджером клиента
    public static final String REGISTER_CARDS   = "register-cards/";
    public static final String SUN_HELP         = "v1/sun-help/"; // Запрос на получение количества и состава облачных цветков
    @Deprecated
    public static final String REG_CITY_AUTOCOMPLETE = "registration-city-autocomplete/";
    public static final String REG_GEO_CHOICES  = "registration-geo-choices/";
    public static final String REGISTER_METADATA = "registration-init/"; // Запрос метаданных для регистрации
    @Deprecated
    public static final String CITY_AUTOCOMPLETE = "city-autocomplete/"; // Запрос автодополнения адреса
    @Deprecated
    public static final String CITY_BY_IP       = "city-by-ip/"; // Запрос города по IP

    // *** Эндпоинты покупок ***
    public static final String PRODUCTS             = "products/"; // Запрос списка товаров
    @Deprecated
    public static final String CART_old             = "cart/"; // Запрос списка товаров в корзине
    @Deprecated
    public static final String DELIVERY_VARIANTSold = "delivery-variants/"; // Запрос вариантов доставки
    @Deprecated
    public static final String DELIVERY_SUBVARIANTS = "delivery-sub-variants/"; // Запрос подвариантов доставки
    @Deprecated
    public static final String PAYMENT_VARIANTS     = "payment-variants/"; // Запрос вариантов оплаты
    public static final String PROD_AVAILABILITY    = "products-availability/"; // Запрос ответа упрощённой доставки
    @Deprecated
    public static final String CHECK_ORDER          = "check-order/"; // Запрос стоимости доставки и т.п.
    @Deprecated
    public static final String MAKE_ORDER           = "make-order/"; // Результат создания заказа
    @Deprecated
    public static final String MAKE_ORDER_BY_CARD   = "make-order-by-card/"; // Результат создания заказа картой
    public static final String CLIENT_INFO          = "client-bonus-info/"; // Получение баллов клиента
    public static final String GET_AVAILABLE_CARDS  = "available-client-cards/"; // Получение карты клиент для списания
    public static final String CREATE_CIC           = "create-cic/"; // Создание карты и списание средств
    public static final String VCF_CARD             = "downline/get-vcf-card/"; // Получение ссылки на визитку в формате vCard
    public static final String GET_ORDER_HISTORY_LIST  = "my-orders/"; // Список заказов пользователя (история заказов)
    /**
     * Both {type} and {id} must be filled before the path is usable.
     */
    public static final String GET_ORDER_HISTORY_DETAILS  = "my-orders/{type}/{id}/"; // Детальная информация о заказе (история заказов)


    // *** Эндпоинты для работы с Mindbox ***
    public static final String MINDBOX_INSTALL2 = "https://api.mindbox.ru/v3/operations/async?endpointId=YOUR_ENDPOINT_ID&operation=AppRegisterAndSubscribe";
    public static final String MINDBOX_SET_CART = "https://api.mindbox.ru/v3/operations/async?endpointId=YOUR_ENDPOINT_ID&operation=cartsetMobile";
    public static final String MINDBOX_VIEW_PRODUCT = "https://api.mindbox.ru/v3/operations/async?endpointId=YOUR_ENDPOINT_ID&operation=customerviewproductMobile";
    public static final String MINDBOX_VIEW_CATEGORY = "https://api.mindbox.ru/v3/operations/async?endpointId=YOUR_ENDPOINT_ID&operation=customerviewcategoryMobile";
    public static final String MINDBOX_REGISTER = "https://api.mindbox.ru/v3/mobile-push/register?endpointId=YOUR_ENDPOINT_ID";
    public static final String MINDBOX_LOGIN2 = "https://api.mindbox.ru/v3/operations/async?endpointId=YOUR_ENDPOINT_ID&operation=AppAuthorizationAndSubscriptionInfo";
    public static final String MINDBOX_CLICK = "https://api.mindbox.ru/v3/mobile-push/click?endpointId=YOUR_ENDPOINT_ID";
    public static final String MINDBOX_PUSH_SWITCH = "https://api.mindbox.ru/v3/operations/async?endpointId=YOUR_ENDPOINT_ID&operation=MobilePushSubscriptionByPhone";

    /**
     * Returns null for null or empty input; anything not already a valid URL is taken as a path on
     * the site root.
     */
    public static String getValidUrl(final Context context, final String url)
    {
        if (url == null || url.isEmpty())
            return null;

        // NLSTART has no trailing slash, so a slash is put before relative paths that lack one.
        if (!URLUtil.isValidUrl(url))
            return getResourcesUrl(context).concat(url.startsWith("/") ? url : "/" + url);
        return url;
    }


    /**
     * Prepends a style that keeps images within the view width, then turns relative img sources
     * into absolute ones.
     */
    public static String repairHtmlImgTags(final Context context, final String html)
    {
        if (html == null)
            return null;

        // Matches src in single or double quotes, case-insensitively and across line breaks.
        final Pattern imgPattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        final Matcher matcher = imgPattern.matcher(html);
        // Matching runs on the original html; each matched tag is copied into this buffer with
        // only its own source rewritten.
        final StringBuffer fixed_html = new StringBuffer(STYLE_FOR_WEB_IMAGES);

        while (matcher.find())
        {
            final String url = matcher.group(1);

            Log.i("==== Image Src",url);

            // Only the src value inside this tag is changed.
            if (!URLUtil.isValidUrl(url))
            {
                final String tag = matcher.group();
                final String fixedTag = tag.substring(0, matcher.start(1) - matcher.start())
                        + getValidUrl(context, url)
                        + tag.substring(matcher.end(1) - matcher.start());
                matcher.appendReplacement(fixed_html, Matcher.quoteReplacement(fixedTag));
            }
        }
        matcher.appendTail(fixed_html);
        return fixed_html.toString();
    }


    /**
     * The context is not used; the site root is always returned.
     */
    public static String getResourcesUrl(final Context context)
    {
        return  NLSTART;
    }
}
