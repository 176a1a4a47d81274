/*
 * Drives the manager's office screens of MainActivity under Robolectric against a ShopBackend
 * started for each test, checking both what the screens show and what the backend records. Setup
 * signs in as a manager, builds the activity and opens the office tab. Each test then moves
 * between fragments by clicking views of whichever fragment is on top, typing into fields and
 * polling asynchronous results with waitFor. The helpers share the controller and main fields,
 * which restoreAfterProcessDeath and the last test replace with a new activity, so top() and
 * view() follow the current one. The backend's sms list supplies the confirmation codes and
 * passwords that the tests type back in.
 */
package com.galrotia.nlstore.office;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.settle;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startPicasso;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.user.client_list.Client;
import com.galrotia.nlstore.module.user.client_list.ClientListResponse;
import com.galrotia.nlstore.module.user.client_list.ClientListVM;
import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.fragment.OfficeCardAddFragment;
import com.galrotia.nlstore.ui.fragment.OfficeCardListFragment;
import com.galrotia.nlstore.ui.fragment.OfficeManagerClientVerboseFragment;
import com.galrotia.nlstore.ui.fragment.OfficeManagerFragment;
import com.galrotia.nlstore.ui.fragment.OfficeRegCicFragment;
import com.galrotia.nlstore.ui.fragment.OfficeRegClientFragment;
import com.galrotia.nlstore.ui.fragment.OfficeRegManager2Fragment;
import com.galrotia.nlstore.ui.fragment.OfficeRegManager3Fragment;
import com.galrotia.nlstore.ui.fragment.OfficeRegManager4Fragment;
import com.galrotia.nlstore.ui.fragment.OfficeRegManager5Fragment;
import com.galrotia.nlstore.ui.view.SearchFieldCityView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The manager's office against the backend stand-in, from the office tab of MainActivity as the manager
 * 2000456: the client list and one client's comment, client cards, registering a client with the code
 * sent to the phone, the CIC and registering a manager on a client's card, with the stand-in's refusals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class OfficeClientsTest {

    /**
     * Created in start() and closed in stop(). Its sms list grows with each message sent to a
     * phone, so the newest message is the last element.
     */
    private ShopBackend backend;
    /**
     * Replaced whenever the activity is rebuilt, so stop() pauses whichever activity is current.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() {
        backend = ShopBackend.start();
        startPicasso();
        // Marks the first launch as done and prolongs the stored city, so the activity starts in a
        // returning user's state.
        NLPrefs.setPrefFirstTime(app(), false);
        NLPrefs.prolongCity(app());
        signIn("2000456", "manager456");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        main = controller.get();
        click(main.findViewById(R.id.bottom_nav_item_office));
        // The failure message is the top fragment itself, so a wrong screen shows which fragment
        // opened instead.
        assertTrue(String.valueOf(top()), top() instanceof OfficeManagerFragment);
    }

    @After
    public void stop() {
        // Null when setup failed before the activity was built. The backend is closed either way.
        if (controller != null) controller.pause();
        backend.close();
    }

    private Fragment top() {
        return main.getTopFragment();
    }

    /**
     * Each click is followed by settle(), so posted work and fragment transactions finish before
     * the next lookup or assertion.
     */
    private static void click(View view) {
        view.performClick();
        settle();
    }

    /**
     * Looks ids up only inside the top fragment's view, so an id used on several screens resolves
     * to the one now shown.
     */
    private View view(int id) {
        return top().getView().findViewById(id);
    }

    /**
     * Sets the text without settling. The click that follows settles.
     */
    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /**
     * Reads only the latest toast. A substring match lets callers pass part of a message, and null
     * means no toast since the last reset.
     */
    private static boolean toast(String part) {
        String text = ShadowToast.getTextOfLatestToast();
        return text != null && text.contains(part);
    }

    /** The texts of a view and its children, one a line. */
    private static String texts(View v) {
        // Walks depth-first in layout order. A row holding a name TextView and a layout with two
        // more TextViews yields three lines.
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView has no holder for a position until it is laid out. Measuring at 1080 px
        // wide and at most 4000 px tall binds the rows that fit. A row beyond that height stays
        // null and makes the next line throw.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Shared start of the card tests: the registration tab, then client registration, which opens
     * the list of the manager's free cards.
     */
    private void openCardList() {
        click(view(R.id.tab_registration));
        click(view(R.id.client_registration_button));
        assertTrue(top() instanceof OfficeCardListFragment);
        RecyclerView cards = (RecyclerView) view(R.id.card_list);
        // The cards load asynchronously. waitFor polls the count for up to 8000 ms, and the first
        // card must be 3000001.
        assertTrue(waitFor(() -> cards.getAdapter().getItemCount() == 2, 8000));
        assertEquals("3000001", ((TextView) row(cards, 0).findViewById(R.id.card_number)).getText().toString());
    }

    @Test
    public void clientListOpensAClientWhoseCommentIsKeptAndAnUnknownClientIsRefused() {
        click(view(R.id.tab_clients));
        RecyclerView list = (RecyclerView) view(R.id.clients_list_view);
        // The filter head, the three clients of the stand-in's data, then the two free cards.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 6, 8000));
        // Position 0 is the filter head, so row 1 is the first client.
        assertTrue(texts(row(list, 1)), texts(row(list, 1)).contains("Иванова Мария Петровна"));
        assertTrue(texts(row(list, 5)).contains("3000002"));

        // Row 2 is a client with one history entry and a stored comment. The view model later
        // fetches this client by id.
        click(row(list, 2));
        assertTrue(top() instanceof OfficeManagerClientVerboseFragment);
        RecyclerView history = (RecyclerView) view(R.id.history_list);
        assertTrue(waitFor(() -> history.getAdapter() != null && history.getAdapter().getItemCount() == 1, 8000));
        assertTrue(texts(view(R.id.info_layout)).contains("Просил позвонить после 18:00"));

        type(R.id.edit_comment_view, "Перезвонить в пятницу");
        click(view(R.id.save_comment_button));
        assertTrue(waitFor(() -> texts(view(R.id.info_layout)).contains("Перезвонить в пятницу"), 8000));
        // After saving, the comment field is cleared while the info block shows the new comment.
        assertEquals("", ((TextView) view(R.id.edit_comment_view)).getText().toString());

        // The stand-in keeps the comment for the next request of the client.
        ClientListVM vm = app().getClientListVM();
        // Fetches the client again through the shared view model, bypassing the screen, to prove
        // the backend stored the comment.
        vm.get_item("1000231");
        assertTrue(waitFor(() -> vm.item_response() != null && "Перезвонить в пятницу".equals(vm.item_response().client.comments), 8000));

        // A client who is not the manager's is refused, and the screen says so.
        ShadowToast.reset();
        // The toast was reset just before, so only a toast caused by this request can match.
        vm.get_item("1000999");
        assertTrue(waitFor(() -> toast(main.getString(R.string.error_unknown)), 8000));
    }

    @Test
    public void cardsAreListedAndRegisteredOnlyWithTheirCodesAndWhenFree() {
        openCardList();
        click(view(R.id.reg_card_button));
        assertTrue(top() instanceof OfficeCardAddFragment);
        ViewGroup cards = (ViewGroup) view(R.id.add_card_list);
        // The add screen starts with one card entry. This click adds a second, giving children 0
        // and 1.
        click(view(R.id.add_card_button));
        View card0 = cards.getChildAt(0), card1 = cards.getChildAt(1);
        ((TextView) card0.findViewById(R.id.card_number)).setText("3000101");
        ((TextView) card0.findViewById(R.id.card_code)).setText("1111");
        ((TextView) card1.findViewById(R.id.card_number)).setText("3000001");
        ((TextView) card1.findViewById(R.id.card_code)).setText("4417");
        // First pass: card0 is a new number with a wrong code, and card1 is already registered.
        // Both refusals must appear in the latest toast, and the screen stays open.
        click(view(R.id.reg_card_button));
        assertTrue(waitFor(() -> toast("Неверный код карты 3000101") && toast("Карта 3000001 уже зарегистрирована"), 8000));
        assertTrue(top() instanceof OfficeCardAddFragment);

        ((TextView) card0.findViewById(R.id.card_code)).setText("5521");
        ((TextView) card1.findViewById(R.id.card_number)).setText("3000102");
        ((TextView) card1.findViewById(R.id.card_code)).setText("7730");
        click(view(R.id.reg_card_button));
        assertTrue(waitFor(() -> top() instanceof OfficeCardListFragment, 8000));
        RecyclerView list = (RecyclerView) view(R.id.card_list);
        // The two earlier cards plus the two new ones make 4, with the second new card at index 3.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 4, 8000));
        assertEquals("3000102", ((TextView) row(list, 3).findViewById(R.id.card_number)).getText().toString());
    }

    @Test
    public void clientRegisteredOnACardWithTheSentCodeJoinsTheClientList() {
        openCardList();
        // Row 0 is card 3000001, and its title must carry that number.
        click(row((RecyclerView) view(R.id.card_list), 0));
        assertTrue(top() instanceof OfficeRegClientFragment);
        assertTrue(((TextView) view(R.id.title)).getText().toString().contains("3000001"));
        type(R.id.last_name_field, "Соколова");
        type(R.id.first_name_field, "Ольга");
        ((CompoundButton) view(R.id.agreement_personal_check).findViewById(R.id.check)).setChecked(true);
        // The phone is still empty, so continuing is refused with the phone's required-field
        // message.
        click(view(R.id.continue_button));
        assertTrue(waitFor(() -> toast("Телефон: Обязательное поле."), 8000));

        String phone = "+7 926 700-11-22";
        type(R.id.phone_field, phone);
        click(view(R.id.continue_button));
        // With a phone, continuing makes the backend send a code by SMS and opens the code dialog.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 8000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String last = backend.sms.get(backend.sms.size() - 1);
        assertTrue(last, last.startsWith(phone + ": Код подтверждения: "));
        // The code is the message's last four characters.
        String code = last.substring(last.length() - 4);
        ((TextView) dialog.findViewById(R.id.code_field)).setText(code.equals("0000") ? "1111" : "0000");
        click(dialog.findViewById(R.id.activate_button));
        assertTrue(waitFor(() -> toast("Неверный код подтверждения."), 8000));

        ((TextView) dialog.findViewById(R.id.code_field)).setText(code);
        click(dialog.findViewById(R.id.activate_button));
        assertTrue(waitFor(() -> toast("успешно зарегистрировали клиента"), 8000));
        // The dialog closes once registration succeeds.
        assertFalse(dialog.isShowing());

        // Back to the office: the client is in the list under the card's number, and the card is no longer free.
        click(view(R.id.continue_button));
        assertTrue(top() instanceof OfficeManagerFragment);
        ClientListVM vm = app().getClientListVM();
        // The list reloads asynchronously. Three clients become four, and two free cards become
        // one.
        assertTrue(waitFor(() -> {
            ClientListResponse list = vm.list_data.getValue();
            return list != null && list.clients.length == 4 && list.cards.length == 1;
        }, 8000));
        // The new client is appended last, with the card's number as its id, and the other free
        // card remains.
        Client added = vm.list_data.getValue().clients[3];
        assertEquals("3000001", added.id);
        assertEquals("Соколова Ольга", added.full_name);
        assertEquals(phone, added.phone);
        assertEquals("3000002", vm.list_data.getValue().cards[0].id);
    }

    /** Saves the activity as Android does before it ends the process, and starts it again from that state. */
    private void restoreAfterProcessDeath() {
        // The Bundle goes through a Parcel and is read back, so only state that survives
        // parcelling is restored. The parcel is recycled afterwards.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        // The old activity is torn down fully before a new one is set up from the restored bundle.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(restored);
        settle();
        main = controller.get();
    }

    /**
     * Opens the birthday picker and restores the activity. The picker must come back showing under
     * the DATE_PICKER tag, and it is dismissed so the form is usable again.
     */
    private void birthdayPickerComesBackAfterProcessDeath() {
        click(view(R.id.birthday_field));
        restoreAfterProcessDeath();
        Object picker = main.getSupportFragmentManager().findFragmentByTag("DATE_PICKER");
        assertTrue(String.valueOf(picker), picker instanceof DatePickerDialog && ((DatePickerDialog) picker).getDialog().isShowing());
        ((DatePickerDialog) picker).dismiss();
        settle();
    }

    @Test
    public void birthdayPickersOfTheRegistrationFormsSurviveProcessDeath() {
        openCardList();
        click(row((RecyclerView) view(R.id.card_list), 0));
        assertTrue(top() instanceof OfficeRegClientFragment);
        birthdayPickerComesBackAfterProcessDeath();

        // Two back presses leave the client form and the card list, so the office screen is on top
        // again.
        main.onBackPressed();
        main.onBackPressed();
        settle();
        assertTrue(String.valueOf(top()), top() instanceof OfficeManagerFragment);
        click(view(R.id.tab_registration));
        click(view(R.id.manager_registration_button));
        ((CompoundButton) view(R.id.agree_check)).setChecked(true);
        click(view(R.id.agree_button));
        // A known client's card number leads to the third manager registration step, whose picker
        // is checked next.
        type(R.id.client_club_id_field, "1000123");
        click(view(R.id.client_club_client_button));
        assertTrue(waitFor(() -> top() instanceof OfficeRegManager3Fragment, 8000));
        birthdayPickerComesBackAfterProcessDeath();
    }

    @Test
    public void cicIsCreatedOnlyWithAgreement() {
        click(view(R.id.tab_registration));
        click(view(R.id.cic_registration_button));
        assertTrue(top() instanceof OfficeRegCicFragment);
        // Without the agreement check, the same button is refused and step 2 stays hidden.
        click(view(R.id.cic_registration_button));
        assertTrue(waitFor(() -> toast("Необходимо принять условия создания КИЦ."), 8000));
        assertEquals(View.GONE, view(R.id.layout_step2).getVisibility());

        ((CompoundButton) view(R.id.cic_registration_check)).setChecked(true);
        click(view(R.id.cic_registration_button));
        // Once agreed, step 2 appears and step 1 is hidden.
        assertTrue(waitFor(() -> view(R.id.layout_step2).getVisibility() == View.VISIBLE, 8000));
        assertEquals(View.GONE, view(R.id.layout_step1).getVisibility());
    }

    @Test
    public void managerRegisteredOnAClientsCardWithTheCardsDataThenSignsIn() {
        click(view(R.id.tab_registration));
        click(view(R.id.manager_registration_button));
        ((CompoundButton) view(R.id.agree_check)).setChecked(true);
        click(view(R.id.agree_button));
        assertTrue(top() instanceof OfficeRegManager2Fragment);
        // A card the backend does not know is refused, and the screen stays on step 2.
        type(R.id.client_club_id_field, "1000999");
        click(view(R.id.client_club_client_button));
        assertTrue(waitFor(() -> toast("Клиент с картой 1000999 не найден."), 8000));

        type(R.id.client_club_id_field, "1000123");
        click(view(R.id.client_club_client_button));
        assertTrue(waitFor(() -> top() instanceof OfficeRegManager3Fragment, 8000));
        // The form is filled from the card's client.
        assertEquals("Иванова", ((TextView) view(R.id.last_name_field)).getText().toString());
        assertEquals("9165551234", ((TextView) view(R.id.phone_field)).getText().toString());
        assertEquals("+7", ((android.widget.Spinner) view(R.id.phone_prefix_spinner)).getSelectedItem());

        // A refusal of the server reaches the check screen.
        type(R.id.email_field, "");
        ((CompoundButton) view(R.id.agreement_personal_check).findViewById(R.id.check)).setChecked(true);
        click(view(R.id.continue_button));
        assertTrue(top() instanceof OfficeRegManager4Fragment);
        click(view(R.id.registration_button));
        assertTrue(waitFor(() -> toast("email:Обязательное поле."), 8000));

        main.onBackPressed();
        settle();
        assertTrue(top() instanceof OfficeRegManager3Fragment);
        // Back restores the typed city name, which drops the chosen city: the user picks it again.
        ((SearchFieldCityView) view(R.id.search_field_city_view)).setCity(app().getCityVM().current_city());
        type(R.id.email_field, "m.ivanova@mail.example");
        ((CompoundButton) view(R.id.agreement_personal_check).findViewById(R.id.check)).setChecked(true);
        click(view(R.id.continue_button));
        // Uses the latest toast as the failure message, so a refusal by the form shows why the
        // step did not advance.
        assertTrue(ShadowToast.getTextOfLatestToast(), top() instanceof OfficeRegManager4Fragment);
        click(view(R.id.registration_button));
        assertTrue(waitFor(() -> top() instanceof OfficeRegManager5Fragment, 8000));
        // The new manager's id comes from the backend, and the card screen names the client's
        // card.
        assertEquals("ID: 2000900", ((TextView) view(R.id.id_view)).getText().toString());
        assertTrue(((TextView) view(R.id.client_card_view)).getText().toString().contains("1000123"));

        // The new manager learns the password by SMS and signs in.
        String sent = backend.sms.get(backend.sms.size() - 1);
        assertTrue(sent, sent.startsWith("+79165551234: Вы зарегистрированы. Логин: 2000900, пароль: "));
        // The password is the message's last space-separated word.
        signIn("2000900", sent.substring(sent.lastIndexOf(' ') + 1));

        // The new manager's office: the brief with no figures yet, and the shop's referral links with their number.
        controller.pause();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        main = controller.get();
        click(main.findViewById(R.id.bottom_nav_item_office));
        // Waits until the manager info has arrived and both the info and referral loads have
        // finished.
        assertTrue(waitFor(() -> app().getUserVM().getManagerInfoResponse() != null
                && !app().getUserVM().info_progress() && !app().getUserVM().ref_progress(), 8000));
        assertEquals("0 PV", ((TextView) view(R.id.lo_value)).getText().toString());
        ViewGroup links = (ViewGroup) view(R.id.referral_layout);
        // The referral block has four children, and child 2 carries the client registration link
        // with the new manager's id as ref.
        assertEquals(4, links.getChildCount());
        assertEquals("https://shop.example/registration/client/?ref=2000900",
                ((TextView) links.getChildAt(2).findViewById(R.id.link_view)).getText().toString());
    }
}
