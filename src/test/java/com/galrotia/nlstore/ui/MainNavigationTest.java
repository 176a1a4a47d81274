/*
 * Drives MainActivity under Robolectric against ShopBackend. For each kind of control it checks
 * which fragment ends up on top, what the toolbar title reads and which header buttons show.
 * Catalog loading or sign-in, where a test needs them, happen before main builds the activity.
 * Controls that lead to other activities are checked through the shadow's started intents, without
 * running those activities. The login round trips are completed by signing in and then feeding
 * receiveResult a result intent carrying the matching flag. The back-stack test relies on each
 * screen replacing the one above the catalog rather than stacking on it.
 */
package com.galrotia.nlstore.ui;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.loadCatalog;
import static com.galrotia.nlstore.ui.ScreensTestSupport.settle;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startPicasso;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startedUp;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.app.AppSettingsVM;
import com.galrotia.nlstore.module.products.Category;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.CategoryActivity;
import com.galrotia.nlstore.ui.activity.CityChoiceActivity;
import com.galrotia.nlstore.ui.activity.LoginActivity;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.activity.ProfileListActivity;
import com.galrotia.nlstore.ui.fragment.CartFragment;
import com.galrotia.nlstore.ui.fragment.CatalogFragment;
import com.galrotia.nlstore.ui.fragment.ContactsFragment;
import com.galrotia.nlstore.ui.fragment.HistoryFragment;
import com.galrotia.nlstore.ui.fragment.Info2Fragment;
import com.galrotia.nlstore.ui.fragment.NLStorePlusFragment;
import com.galrotia.nlstore.ui.fragment.OfficeClientFragment;
import com.galrotia.nlstore.ui.fragment.OfficeManagerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * MainActivity's navigation (its switch on R.id values and the back-stack listener that restyles the header):
 * bottom navigation, drawer and header buttons against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainNavigationTest {

    private ShopBackend backend;
    /**
     * Set by main and paused in stop; recreate swaps the activity held inside it, which is why the
     * recreate test reads controller.get() again.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        backend = ShopBackend.start();
        startPicasso();
        // Not a first start, and a city chosen this week: MainActivity then asks for no location.
        NLPrefs.setPrefFirstTime(app(), false);
        NLPrefs.prolongCity(app());
    }

    @After
    public void stop() {
        // onPause drops MainActivity's subscription to the static push subject.
        if (controller != null) controller.pause();
        backend.close();
    }

    private MainActivity main() {
        // startedUp runs before the activity is built, and settle then runs posted work so the
        // first fragment and title are in place.
        startedUp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    private static void click(Activity activity, int id) {
        // Every click is followed by settle, so the fragment transaction and the header restyling
        // triggered by the back stack have run before any assertion.
        activity.findViewById(id).performClick();
        settle();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** Recreated, as on a turn of the device, MainActivity keeps the screen that was open. */
    @Test
    public void recreatedMainKeepsItsScreen() {
        click(main(), R.id.bottom_nav_item_cart);
        // After recreate the reference returned by main() belongs to the destroyed instance, so
        // the check goes through controller.get().
        controller.recreate();
        settle();
        assertTrue(controller.get().getTopFragment() instanceof CartFragment);
    }

    @Test
    public void screenItemsReplaceTheScreenAboveTheCatalogAndBackGoesToCatalog() {
        MainActivity main = main();
        assertTrue(main.getTopFragment() instanceof CatalogFragment);
        assertEquals(main.getString(R.string.fragment_title_main), title(main));

        click(main, R.id.bottom_nav_item_cart);
        assertTrue(main.getTopFragment() instanceof CartFragment);
        assertEquals(main.getString(R.string.fragment_title_cart), title(main));
        // On the cart the history button shows and the list and cards buttons hide; the contacts
        // screen hides history again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_view_buttons).getVisibility());

        click(main, R.id.bottom_nav_item_contacts);
        assertTrue(main.getTopFragment() instanceof ContactsFragment);
        assertEquals(main.getString(R.string.fragment_title_contacts), title(main));
        assertEquals(View.GONE, main.findViewById(R.id.history_button).getVisibility());

        click(main, R.id.drawer_qr_code_button);
        assertTrue(main.getTopFragment() instanceof NLStorePlusFragment);
        assertEquals(main.getString(R.string.fragment_title_nlstore_plus), title(main));

        // Each screen replaced the previous one above the catalog: Back returns to the catalog, not to contacts.
        main.onBackPressed();
        settle();
        Fragment top = main.getTopFragment();
        // String.valueOf(top) is the failure message, naming whichever fragment was found instead.
        assertTrue(String.valueOf(top), top instanceof CatalogFragment);
        assertEquals(main.getString(R.string.fragment_title_main), title(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_view_buttons).getVisibility());

        // Back on the catalog pops its entry, and the empty container closes the activity.
        main.onBackPressed();
        settle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeItemResetsToCatalog() {
        MainActivity main = main();
        click(main, R.id.bottom_nav_item_cart);
        click(main, R.id.bottom_nav_item_home);
        assertTrue(main.getTopFragment() instanceof CatalogFragment);
        assertEquals(main.getString(R.string.fragment_title_main), title(main));
        // Home goes back to the catalog without popping past it, so the activity stays open.
        assertFalse(main.isFinishing());
    }

    @Test
    public void drawerInfoOpensInfoScreen() {
        MainActivity main = main();
        click(main, R.id.drawer_menu_info_button);
        assertTrue(String.valueOf(main.getTopFragment()), main.getTopFragment() instanceof Info2Fragment);
        assertEquals(main.getString(R.string.fragment_title_info), title(main));
        // The info screen must let the main thread rest once it is laid out.
        settle();
    }

    @Test
    public void officeForGuestAsksForLoginThenOpensTheOfficeOfTheSignedInClient() {
        MainActivity main = main();
        click(main, R.id.bottom_nav_item_office);
        // For a guest the office click leaves the catalog on top and starts LoginActivity for a
        // result instead.
        assertTrue(main.getTopFragment() instanceof CatalogFragment);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Request code 5893 with the OFFICE_FLAG extra marks this login as started from the office
        // item; the history button below uses 5892 with HISTORY_FLAG.
        assertEquals(5893, login.requestCode);
        assertTrue(login.intent.getBooleanExtra("OFFICE_FLAG", false));

        // The login screen signs in and answers with its flag; MainActivity then opens the client's office.
        signIn("1000123", "client123");
        // The sign-in comes first, so a signed-in client exists when the result arrives and the
        // client office can open.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("OFFICE_FLAG", true));
        settle();
        assertTrue(String.valueOf(main.getTopFragment()), main.getTopFragment() instanceof OfficeClientFragment);
        assertEquals(main.getString(R.string.fragment_title_office), title(main));
    }

    @Test
    public void officeForManagerOpensManagerOffice() {
        // Signed in before the activity is built, the manager needs no login round trip and gets
        // the manager office at once.
        signIn("2000456", "manager456");
        MainActivity main = main();
        click(main, R.id.bottom_nav_item_office);
        assertTrue(String.valueOf(main.getTopFragment()), main.getTopFragment() instanceof OfficeManagerFragment);
        assertEquals(main.getString(R.string.fragment_title_office), title(main));
    }

    @Test
    public void historyButtonOfTheCartAsksGuestForLoginThenOpensHistory() {
        MainActivity main = main();
        click(main, R.id.bottom_nav_item_cart);
        click(main, R.id.history_button);
        // For a guest the history button keeps the cart on top and starts the login.
        assertTrue(main.getTopFragment() instanceof CartFragment);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(5892, login.requestCode);
        assertTrue(login.intent.getBooleanExtra("HISTORY_FLAG", false));

        signIn("1000123", "client123");
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("HISTORY_FLAG", true));
        settle();
        assertTrue(String.valueOf(main.getTopFragment()), main.getTopFragment() instanceof HistoryFragment);
        assertEquals(main.getString(R.string.fragment_title_history), title(main));
        // History keeps the history button visible, as the cart does.
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_button).getVisibility());
    }

    @Test
    public void buttonsOfOtherScreensStartThem() {
        MainActivity main = main();
        ShadowActivity shadow = shadowOf(main);
        // Intents started during setup are cleared, so each getNextStartedActivity below returns
        // the one its own click started.
        shadow.clearNextStartedActivities();

        click(main, R.id.drawer_menu_login_button);
        assertEquals(ProfileListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        click(main, R.id.drawer_menu_city_button);
        assertEquals(CityChoiceActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The phone button opens the dialer with the support number (no call is placed).
        click(main, R.id.phone_button);
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:8-800-555-0100", dial.getDataString());
        // Starting other activities leaves MainActivity's own top fragment unchanged.
        assertTrue(main.getTopFragment() instanceof CatalogFragment);
    }

    @Test
    public void listAndCardsButtonsSwitchTheCatalogViewAndKeepIt() {
        MainActivity main = main();
        click(main, R.id.list_view_button);
        // Each view button stores its choice in NLPrefs and hides itself in favour of the other,
        // so exactly one of the two shows at a time.
        assertEquals(AppSettingsVM.CatalogView.LIST, NLPrefs.readCatalogView(app()));
        assertEquals(View.GONE, main.findViewById(R.id.list_view_button).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cards_view_button).getVisibility());

        click(main, R.id.cards_view_button);
        assertEquals(AppSettingsVM.CatalogView.CARDS, NLPrefs.readCatalogView(app()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_view_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cards_view_button).getVisibility());
    }

    @Test
    public void drawerListsTheCatalogCategoriesAndOpensOne() {
        loadCatalog();
        MainActivity main = main();
        ViewGroup menu = main.findViewById(R.id.category_menu_list);
        // The drawer fills with categories only after the catalog has loaded, hence the wait
        // before reading its children.
        assertTrue(waitFor(() -> menu.getChildCount() > 0, 5000));
        TextView food = null;
        // Every child is cast to TextView, and the loop keeps the last one whose text is
        // "Питание".
        for (int i = 0; i < menu.getChildCount(); i++)
            if ("Питание".contentEquals(((TextView) menu.getChildAt(i)).getText())) food = (TextView) menu.getChildAt(i);
        assertNotNull("the category of the stand-in's catalog in the drawer", food);
        // The drawer holds four category entries for the catalog loaded here.
        assertEquals(4, menu.getChildCount());

        shadowOf(main).clearNextStartedActivities();
        food.performClick();
        settle();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), opened.getComponent().getClassName());
        // The category travels as a Serializable extra, and its id must be 10, the id of the entry
        // clicked.
        assertEquals(10, ((Category) opened.getSerializableExtra("category_object")).id);
    }
}
