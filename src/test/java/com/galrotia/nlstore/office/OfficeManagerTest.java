/*
 * Drives the manager's office screens in Robolectric against a ShopBackend started fresh for each
 * test, signed in as manager 2000456. Every test begins with office(), which opens the office tab
 * and blocks until the user VM holds the manager info with its info and referral loading both
 * finished. The helpers downline, contact, sun_help and confirm then click through the screens and
 * wait on the matching view model's progress flag before the test reads the views, the view model
 * or the files written. The backend's request log shows which server calls the screens made.
 */
package com.galrotia.nlstore.office;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.settle;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startPicasso;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.dowline2.Downline2Response;
import com.galrotia.nlstore.module.dowline2.Downline2VM;
import com.galrotia.nlstore.module.sun_city.SunCityVM;
import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.fragment.OfficeDownline2CardFragment;
import com.galrotia.nlstore.ui.fragment.OfficeDownline2ListFragment;
import com.galrotia.nlstore.ui.fragment.OfficeDownlineFragment;
import com.galrotia.nlstore.ui.fragment.OfficeManagerFragment;
import com.galrotia.nlstore.ui.fragment.SunCityFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The manager's office: circles, referral links, the downline with its contact cards and Sun help, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class OfficeManagerTest {

    /**
     * A new backend for each test, created in start and closed in stop.
     */
    private ShopBackend backend;
    /**
     * Set only by office(), so it stays null in a test that fails before reaching it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        backend = ShopBackend.start();
        startPicasso();
        // Both preferences are written before office() builds MainActivity, so the activity is set
        // up with them already in place.
        NLPrefs.setPrefFirstTime(app(), false);
        NLPrefs.prolongCity(app());
    }

    @After
    public void stop() {
        // Only pause is called, and only when office() built an activity.
        if (controller != null) controller.pause();
        backend.close();
    }

    /** The signed-in manager's office tab, with the brief and the referral links loaded. */
    private MainActivity office() {
        // Signing in comes before the activity is built, so MainActivity starts as this manager;
        // the same number must later appear in the referral link.
        signIn("2000456", "manager456");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity main = controller.get();
        main.findViewById(R.id.bottom_nav_item_office).performClick();
        settle();
        // The top fragment is the failure message, so a wrong screen is named in the report.
        assertTrue(String.valueOf(main.getTopFragment()), main.getTopFragment() instanceof OfficeManagerFragment);
        // All three conditions must hold at once within 8000 ms: the brief is loaded and neither
        // the info nor the referral request is still in progress.
        assertTrue("brief and links", waitFor(() -> app().getUserVM().getManagerInfoResponse() != null
                && !app().getUserVM().info_progress() && !app().getUserVM().ref_progress(), 8000));
        return main;
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        settle();
    }

    /** The downline form of the current period with a surname and qualifications, sent; waits for the answer. */
    private static Downline2Response downline(MainActivity main, String surname, int... qual_buttons) {
        // After onBackPressed the form is already on top and is reused; otherwise it is opened
        // from the office.
        if (!(main.getTopFragment() instanceof OfficeDownlineFragment)) click(main, R.id.downline_button);
        assertTrue(main.getTopFragment() instanceof OfficeDownlineFragment);
        ((CompoundButton) main.findViewById(R.id.manager_surname_check)).setChecked(surname != null);
        ((EditText) main.findViewById(R.id.manager_surname_field)).setText(surname == null ? "" : surname);
        ((CompoundButton) main.findViewById(R.id.manager_qualification_check)).setChecked(qual_buttons.length > 0);
        // Buttons are clicked in the order given; with none, the qualification check stays
        // unticked.
        for (int id : qual_buttons) click(main, id);
        // The view model is taken before the send so the wait below watches the instance the
        // request runs on.
        Downline2VM vm = app().getDownline2VM();
        click(main, R.id.perform_button);
        // Waits up to 8000 ms for the request to end, then settles so the screen has reacted (list
        // opened or toast shown) before the caller looks.
        assertTrue(waitFor(() -> !vm.progress(), 8000));
        settle();
        return vm.response();
    }

    private static List<String> names(Downline2Response response) {
        List<String> out = new ArrayList<>();
        // Name and level joined by a space, e.g. "Кузнецова Ольга Игоревна 1", so order, names and
        // levels are checked in one list comparison.
        for (Downline2Response.Item item : response.downline) out.add(item.full_name + " " + item.level);
        return out;
    }

    /** The three balance circles stand apart, one beside the other; the referral links carry the manager's number. */
    @Test
    public void officeShowsTheCirclesApartAndTheReferralLinks() {
        MainActivity main = office();
        View block1 = main.findViewById(R.id.block1), block2 = main.findViewById(R.id.block2), block3 = main.findViewById(R.id.block3);
        // Waits up to 3000 ms until block1 sits at 0 and each next block is shifted by at least
        // the width of the one before it, so none overlaps.
        assertTrue(waitFor(() -> block1.getTranslationX() == 0f && block2.getTranslationX() - block1.getTranslationX() >= block1.getWidth()
                && block3.getTranslationX() - block2.getTranslationX() >= block2.getWidth(), 3000));
        // Without a positive width the spacing test above would pass with every block at zero.
        assertTrue(block1.getWidth() > 0);

        ViewGroup links = main.findViewById(R.id.referral_layout);
        // Four link rows; the third (index 2) is client registration, whose link ends in ?ref= and
        // the manager's number.
        assertEquals(4, links.getChildCount());
        assertEquals("Регистрация клиента", ((TextView) links.getChildAt(2).findViewById(R.id.title_view)).getText().toString());
        assertEquals("https://shop.example/registration/client/?ref=2000456",
                ((TextView) links.getChildAt(2).findViewById(R.id.link_view)).getText().toString());
    }

    /** The downline list holds the members the filters let through, with levels and group volumes from the tree. */
    @Test
    public void downlineListIsFilteredByTheForm() {
        MainActivity main = office();
        // The lower-case fragment "кузн" lets through both Кузнецова and Кузнецов, at levels 1 and
        // 2.
        Downline2Response by_surname = downline(main, "кузн");
        assertTrue(main.getTopFragment() instanceof OfficeDownline2ListFragment);
        assertEquals(List.of("Кузнецова Ольга Игоревна 1", "Кузнецов Артём Олегович 2"), names(by_surname));
        // Ольга's group: her 120.5 PV, Денис 30 and Артём 210 with Мария 55 under him.
        assertEquals(415.5f, by_surname.downline.get(0).group_pv, 0.001f);
        // The cast unboxes the count, so a missing value fails here with a NullPointerException
        // rather than a mismatch.
        assertEquals(1, (int) by_surname.downline.get(0).month_registration_count);
        RecyclerView list = main.findViewById(R.id.list_view);
        // The adapter counts three items for the two members in the response.
        assertEquals(3, list.getAdapter().getItemCount());

        // Back returns to the form, so the next downline() call reuses it without pressing
        // downline_button.
        main.onBackPressed();
        settle();
        // A null surname unticks the surname check and empties its field; only the R qualification
        // button is pressed.
        Downline2Response by_qual = downline(main, null, R.id.manager_qualification_button_r);
        assertEquals(List.of("Соколов Денис Андреевич 2", "Орлова Мария Павловна 3"), names(by_qual));

        main.onBackPressed();
        settle();
        // Cleared so the toast read at the end can only come from this search.
        ShadowToast.reset();
        Downline2Response none = downline(main, "Иванов");
        assertEquals(0, none.count);
        // With zero results the form stays on top and the empty error is toasted instead of a list
        // opening.
        assertTrue(main.getTopFragment() instanceof OfficeDownlineFragment);
        assertEquals(main.getString(R.string.fragment_downline_empty_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clears the queue of started activities so the wait sees only this click's intent, checks it
     * is ACTION_VIEW on a path ending in /<manager>.vcf, then reads that file from the external
     * files directory as UTF-8.
     */
    private static String contact(MainActivity main, int button, String manager) throws Exception {
        shadowOf(main).clearNextStartedActivities();
        click(main, button);
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 8000));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().endsWith("/" + manager + ".vcf"));
        return Files.readString(new File(main.getExternalFilesDir(null), manager + ".vcf").toPath(), StandardCharsets.UTF_8);
    }

    /** The card's contact buttons open vCards the server builds from the member's and the co-applicant's data. */
    @Test
    public void downlineCardOpensTheMembersContacts() throws Exception {
        MainActivity main = office();
        downline(main, "Петров");
        RecyclerView list = main.findViewById(R.id.list_view);
        // Adapter position 1 opens the card of member 2000812, as the vCard file names below show.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertTrue(main.getTopFragment() instanceof OfficeDownline2CardFragment);

        String card = contact(main, R.id.contact_button, "2000812");
        assertTrue(card, card.startsWith("BEGIN:VCARD") && card.contains("FN:Петров Игорь Сергеевич")
                && card.contains("TEL;TYPE=CELL:+7 916 555-02-22") && card.contains("ADR;TYPE=HOME:;;;Москва;;;"));
        // Same manager id, so the same file name: the differing content shows the file was written
        // again for the co-applicant.
        String co_card = contact(main, R.id.co_contact_button, "2000812");
        assertTrue(co_card, co_card.contains("FN:Петрова Анна Викторовна") && co_card.contains("TEL;TYPE=CELL:+7 916 555-02-23"));
        // The partner=1 request for 2000812 must be in the log after both buttons were pressed.
        assertTrue(backend.requests.contains("GET www.shop.example /catalog/mobileapp/downline/get-vcf-card/?manager_id=2000812&partner=1"));
    }

    /**
     * Opens the Sun help screen from the banner and returns it once SunCityVM has stopped loading.
     */
    private static SunCityFragment sun_help(MainActivity main) {
        click(main, R.id.sunny_city_banner);
        assertTrue(main.getTopFragment() instanceof SunCityFragment);
        SunCityVM vm = app().getSunCityVM();
        assertTrue(waitFor(() -> !vm.isProgress(), 8000));
        return (SunCityFragment) main.getTopFragment();
    }

    /**
     * One path serves both starting and cancelling a help: press the main button, accept the
     * latest dialog, wait for the view model to finish.
     */
    private static void confirm(MainActivity main) {
        click(main, R.id.sunny_city_button);
        // The dialog is the one the click just showed; it must be accepted before the progress
        // wait or nothing is sent.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SunCityVM vm = app().getSunCityVM();
        assertTrue(waitFor(() -> !vm.isProgress(), 8000));
    }

    /** A monthly help chosen on the screen is kept by the server for the user until it is cancelled; a refused one is not. */
    @Test
    public void sunHelpIsKeptUntilCancelled() {
        MainActivity main = office();
        SunCityVM vm = app().getSunCityVM();
        sun_help(main);
        // A free sum under the least is refused by the server: the screen shows the error and nothing starts.
        EditText other = main.findViewById(R.id.sunny_city_another_amount_et);
        // 50 is typed into the free-sum field and the field is clicked, as a user would before
        // confirming.
        other.setText("50");
        other.performClick();
        ShadowToast.reset();
        confirm(main);
        // The refusal is shown as the toast "Ошибка" and no help becomes active.
        assertEquals("Ошибка", ShadowToast.getTextOfLatestToast());
        assertNull(vm.getActive());

        // The first child of the second options column is the 500 ₽ option.
        ViewGroup column = main.findViewById(R.id.sunny_city_options_column_2);
        TextView option = (TextView) column.getChildAt(0);
        assertEquals("500 ₽", option.getText().toString());
        option.performClick();
        confirm(main);
        // The accepted help is held in the view model with sum_r 500.
        assertEquals(500f, vm.getActive().sum_r, 0.001f);

        // Opened again, the screen reads the help from the server.
        main.onBackPressed();
        settle();
        // The log size before reopening marks where this screen's own requests begin.
        int seen = backend.requests.size();
        ShadowToast.reset();
        sun_help(main);
        // Only requests made after reopening are searched, so the GET ending in /v1/sun-help/ must
        // come from the reopened screen.
        assertTrue(backend.requests.subList(seen, backend.requests.size()).stream().anyMatch(r -> r.startsWith("GET ") && r.endsWith("/v1/sun-help/")));
        // Reopening with an active help shows no toast.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(500f, vm.getActive().sum_r, 0.001f);
        // While a help is active the main button carries the cancel label.
        assertEquals(main.getString(R.string.sunny_city_button_cancel), ((TextView) main.findViewById(R.id.sunny_city_button)).getText().toString());

        // The same confirm path now cancels the help.
        confirm(main);
        main.onBackPressed();
        settle();
        sun_help(main);
        // Read again from the server after reopening, the help is gone and the button is back to
        // its start label.
        assertNull(vm.getActive());
        assertEquals(main.getString(R.string.sunny_city_button), ((TextView) main.findViewById(R.id.sunny_city_button)).getText().toString());
    }
}
