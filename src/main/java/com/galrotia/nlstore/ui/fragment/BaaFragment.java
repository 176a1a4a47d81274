/*
 * Drives a questionnaire screen that ends in a recommended program. onViewCreated binds the views,
 * sets margins on shared layout params, builds a cart dialog and observes baaVM.state_ld(). The
 * runtime type of each state picks what is drawn: a list of answers gives a question step, a
 * Program gives the full program, a BaaException gives a retry button with a message, a progress
 * status shows progress_frame, and anything else clears the screen. Each renderer except the
 * progress case calls hide_all first, so earlier content disappears. onResume sends signed-out
 * users to LoginActivity and otherwise calls baaVM.start with a quiz flag from the arguments.
 */
package com.galrotia.nlstore.ui.fragment;

import static android.graphics.Typeface.BOLD;
import static android.graphics.Typeface.NORMAL;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.baa.Answer;
import com.galrotia.nlstore.module.baa.BaaVM;
import com.galrotia.nlstore.module.baa.NgLoginResponse;
import com.galrotia.nlstore.module.baa.Program;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.products.CatalogVM;
import com.galrotia.nlstore.module.products.ProductEx;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.ui.activity.LoginActivity;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.view.BaaComponentView;
import com.galrotia.nlstore.ui.view.BaaNutritionRecoView;
import com.galrotia.nlstore.ui.view.BaaProductView;
import com.galrotia.nlstore.ui.view.BaaRecoView;

import java.util.List;

public class BaaFragment extends Fragment {

    private static final String LOG_TAG = "BAA_FRAGMENT";

    /**
     * Argument key read in onResume. Its boolean value is passed to baaVM.start, and it is false
     * when absent.
     */
    public static final String QUIZ_TAG = "quiz_tag";

    private NLApp app;
    private BaaVM baaVM;
    private UserVM userVM;
    private CatalogVM catalogVM;
    private DeliveryVM2 deliveryVM2;

    /**
     * Kept current by the country observer and passed to each BaaProductView. It holds the default
     * until the first emission.
     */
    private Country country = Country.DEFAULT_COUNTRY;

    private ScrollView scroll_view;
    private TextView title_view;
    private TextView description_view;
    private RadioGroup answers_layout;
    private TextView next_button;
    private TextView next_button_description;
    private View pdf_button;
    private View program_layout;
    private ViewGroup components_layout;
    private TextView products_title_view;
    private ViewGroup product_layout_l;
    private ViewGroup product_layout_r;
    private View all_cart_button;
    private TextView ration_title_view;
    private RadioGroup ration_interval_layout;
    private HorizontalScrollView ration_scroll_view;
    private View breakfast_plus_view;
    private ViewGroup breakfast_products_n_labels_layout;
    private View lunch_plus_view;
    private ViewGroup lunch_products_n_labels_layout;
    private View dinner_plus_view;
    private ViewGroup dinner_products_n_labels_layout;
    private ViewGroup nutrition_recos_layout;
    private ViewGroup recos_layout;
    private View answers_button;
    private View progress_frame;

    /**
     * Built once per view in onViewCreated and shown after the whole program has been put in the
     * cart.
     */
    private Dialog cart_dialog;

    /**
     * Base spacing in pixels from baa_answer_margin; paddings are multiples of it. For example, 16
     * px gives answer buttons a padding of 16, 24, 32 and 24 (start, top, end, bottom), and
     * interval buttons 32, 8, 32 and 8.
     */
    private int offset_px;

    /**
     * Each params object is shared by every view it is applied to, so its margins are set once in
     * onViewCreated, before any view is built.
     */
    private final RadioGroup.LayoutParams answer_view_params = new RadioGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    private LinearLayout.LayoutParams component_view_params;
    private final LinearLayout.LayoutParams product_view_params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    private final RadioGroup.LayoutParams ration_interval_view_params = new RadioGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    private final FrameLayout.LayoutParams reco_view_params = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    private final LinearLayout.LayoutParams ration_product_view_params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);

    /**
     * Shared by every answer button. When a button becomes checked, the next button is enabled and
     * its click listener is replaced, so it submits that button's tag. The unchecked call that the
     * RadioGroup makes for the previous button is ignored.
     */
    private final CompoundButton.OnCheckedChangeListener answer_listener = (button, checked) -> {
        if (checked) {
            next_button.setEnabled(true);
            next_button.setOnClickListener(view -> {
                Object answer = button.getTag();
                // The tag type chooses the view-model call, matching whether the step showed
                // top-level or child answers.
                if (answer instanceof Answer)
                    baaVM.chose_answer((Answer) answer);
                else if (answer instanceof Answer.Child)
                    baaVM.chose_child_answer((Answer.Child) answer);
            });
        }
    };

    /**
     * Checking an interval redraws the meal lists for its ration and scrolls them back to the
     * start. Both the newly checked and the unchecked button restyle themselves, so only the
     * selected one is white and bold.
     */
    private final CompoundButton.OnCheckedChangeListener interval_listener = (button, checked) -> {
        if (checked) {
            showRation((Program.Ration) button.getTag());
            ration_scroll_view.scrollTo(0, 0);
        }
        button.setTextColor(getResources().getColor(checked ? R.color.white : R.color.black));
        button.setTypeface(Typeface.DEFAULT, checked ? BOLD : NORMAL);
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_baa, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view models are obtained from NLApp and shared across the app rather than created
        // here.
        app = (NLApp) getActivity().getApplication();
        // Logs a screen view each time the fragment's view is created.
        app.getAnalyticsVM().screen_view(getActivity(), "BaaScreen");
        baaVM = app.getBaaVM();
        userVM = app.getUserVM();
        catalogVM = app.getCatalogVM();
        deliveryVM2 = app.getDeliveryVM2();

        // Tied to the view lifecycle, so updates stop when the view is destroyed.
        app.getCityVM().country_ld.observe(getViewLifecycleOwner(), country1 -> country = country1);

        scroll_view = (ScrollView) view.findViewById(R.id.scroll_view);

        title_view = view.findViewById(R.id.title_view);
        description_view = view.findViewById(R.id.description_view);
        answers_layout = view.findViewById(R.id.answers_layout);
        next_button = view.findViewById((R.id.next_button));
        next_button_description = view.findViewById(R.id.next_button_description);

        pdf_button = view.findViewById(R.id.pdf_button);
        program_layout = view.findViewById(R.id.program_layout);
        components_layout = view.findViewById(R.id.components_layout);
        products_title_view = view.findViewById(R.id.products_title_view);
        product_layout_l = view.findViewById(R.id.product_layout_l);
        product_layout_r = view.findViewById(R.id.product_layout_r);
        all_cart_button = view.findViewById(R.id.all_cart_button);
        ration_title_view = view.findViewById(R.id.ration_title_view);
        ration_interval_layout = view.findViewById(R.id.ration_interval_layout);
        ration_scroll_view = view.findViewById(R.id.ration_scroll_view);
        breakfast_plus_view = view.findViewById(R.id.breakfast_plus_view);
        breakfast_products_n_labels_layout = view.findViewById(R.id.breakfast_products_n_labels_layout);
        lunch_plus_view = view.findViewById(R.id.lunch_plus_view);
        lunch_products_n_labels_layout = view.findViewById(R.id.lunch_products_n_labels_layout);
        dinner_plus_view = view.findViewById(R.id.dinner_plus_view);
        dinner_products_n_labels_layout = view.findViewById(R.id.dinner_products_n_labels_layout);
        nutrition_recos_layout = view.findViewById(R.id.nutrition_recos_layout);
        recos_layout = view.findViewById(R.id.recos_layout);

        answers_button = view.findViewById(R.id.answers_button);
        progress_frame = view.findViewById(R.id.progress_frame);

        offset_px = getResources().getDimensionPixelSize(R.dimen.baa_answer_margin);

        answer_view_params.setMargins(0, offset_px, 0, 0);
        component_view_params = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.baa_component_w),
                getResources().getDimensionPixelSize(R.dimen.baa_component_h)
        );
        component_view_params.setMarginEnd(offset_px);
        product_view_params.setMargins(0, offset_px, 0, 0);
        ration_interval_view_params.setMarginEnd(offset_px);
        reco_view_params.setMargins(0, 0, 0, offset_px);
        ration_product_view_params.setMargins(0, offset_px, 0, 0);

        // Anonymous dialog whose layout is set in its own onCreate, so its buttons exist only
        // after the first show. The cart button casts the host activity to MainActivity to open
        // the cart.
        cart_dialog = new Dialog(getContext()) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.dialog_baa_cart);
                findViewById(R.id.cart_button).setOnClickListener(v -> {
                    dismiss();
                    ((MainActivity) getActivity()).goCartFragment(null);
                });
                findViewById(R.id.continue_button).setOnClickListener(v -> dismiss());
            }
        };

        // The state is a plain Object, so the instanceof checks below select the renderer.
        baaVM.state_ld().observe(getViewLifecycleOwner(), o -> {
            if (o instanceof Program)
                show_program(userVM.ng_login_response(), (Program) o);
            else {
                // a list holds either top-level answers or child answers
                if (o instanceof List) {
                    try {
                        // The generic cast is unchecked and never fails on its own. The for-each
                        // loop in show_answers_l1 casts each element to Answer, so a list of
                        // Answer.Child throws ClassCastException there, and control falls to the
                        // child branch, which redraws from scratch. An empty list always stays in
                        // the first branch.
                        List<Answer> list = (List<Answer>) o;
                        show_answers_l1(userVM.ng_login_response(), list);
                    } catch (Exception ex1) {
                        try {
                            List<Answer.Child> list = (List<Answer.Child>) o;
                            show_answers_l2(userVM.ng_login_response(), list);
                        } catch (Exception ex2) { }
                    }
                    // Returning here keeps a list from reaching the fallback that clears the
                    // screen.
                    return;
                }
                if (o instanceof BaaVM.BaaException)
                    show_error((BaaVM.BaaException) o);
                else if (o instanceof BaaVM.BaaProgressStatus)
                    progress_frame.setVisibility(View.VISIBLE);
                else {
                    // Any other value, including null, is logged as an error and clears the
                    // screen.
                    Log.e(LOG_TAG, "пусто!");
                    hide_all();
                }
            }
        });

        answers_button.setOnClickListener(v -> baaVM.get_answers());
    }

    /**
     * Replaces the screen with a retry button that hands the same exception back to baaVM.repeat.
     * The message is chosen by exception subtype, checked in this order, and a type that matches
     * none gets the default message. A BaaSelectedException gets a different message depending on
     * whether its slug is null.
     */
    private void show_error(BaaVM.BaaException exception) {
        hide_all();
        next_button.setText(R.string.baa_repeat_button);
        next_button.setVisibility(View.VISIBLE);
        next_button.setEnabled(true);
        next_button.setOnClickListener(view -> baaVM.repeat(exception));

        next_button_description.setVisibility(View.VISIBLE);
        if (exception instanceof BaaVM.BaaLoginException)
            next_button_description.setText(R.string.baa_error_login);
        else if (exception instanceof BaaVM.BaaSelectedException) {
            if (((BaaVM.BaaSelectedException) exception).slug == null)
                next_button_description.setText(R.string.baa_error_selected_program);
            else
                next_button_description.setText(R.string.baa_error_selected_program_post);
        }
        else if (exception instanceof BaaVM.BaaProgramException)
            next_button_description.setText(R.string.baa_error_get_program);
        else if (exception instanceof BaaVM.BaaAnswersException)
            next_button_description.setText(R.string.baa_error_answers);
        else
            next_button_description.setText(R.string.baa_error_default);
    }

    /**
     * Builds one card-styled radio button for either answer type. The answer object is stored as
     * the tag, so answer_listener can submit it later. Any other object gets no text but is still
     * tagged.
     */
    private RadioButton answerButton(Object answer) {
        RadioButton button = new RadioButton(getContext());
        button.setLayoutParams(answer_view_params);
        button.setPadding(offset_px, offset_px * 3 / 2, offset_px * 2, offset_px * 3 / 2);
        button.setBackgroundResource(R.drawable.bg_baa_card);
        button.setButtonDrawable(R.drawable.ic_baa_radio_button);
        button.setGravity(Gravity.TOP);

        if (answer instanceof Answer)
            button.setText(((Answer) answer).text);
        else if (answer instanceof Answer.Child)
            button.setText(((Answer.Child) answer).text);

        button.setTextSize(16f);
        button.setTag(answer);
        button.setOnCheckedChangeListener(answer_listener);

        return button;
    }

    /**
     * Renders a top-level question step. While there is no login response it returns without
     * touching the screen, because the greeting needs the customer's name.
     */
    private void show_answers_l1(NgLoginResponse ng_login_response, List<Answer> answers) {
        if (ng_login_response == null) return;

        hide_all();

        title_view.setText(String.format(getString(R.string.baa_greeting_title), ng_login_response.customer.name));
        description_view.setText(R.string.baa_answers_description);
        title_view.setVisibility(View.VISIBLE);
        description_view.setVisibility(View.VISIBLE);

        answers_layout.removeAllViews();
        answers_layout.setVisibility(View.VISIBLE);
        for (Answer answer : answers)
            answers_layout.addView(answerButton(answer));

        next_button.setText(R.string.baa_next_button);
        next_button.setVisibility(View.VISIBLE);
        // Stays disabled until an answer is checked, and answer_listener then enables it.
        next_button.setEnabled(false);
        next_button_description.setVisibility(View.VISIBLE);
        next_button_description.setText(R.string.baa_next_description_1);
    }

    /**
     * Same as show_answers_l1 for child answers, differing only in the element type and the hint
     * under the next button.
     */
    private void show_answers_l2(NgLoginResponse ng_login_response, List<Answer.Child> answers) {
        if (ng_login_response == null) return;

        hide_all();

        title_view.setText(String.format(getString(R.string.baa_greeting_title), ng_login_response.customer.name));
        description_view.setText(R.string.baa_answers_description);
        title_view.setVisibility(View.VISIBLE);
        description_view.setVisibility(View.VISIBLE);

        answers_layout.removeAllViews();
        answers_layout.setVisibility(View.VISIBLE);
        for (Answer.Child answer : answers)
            answers_layout.addView(answerButton(answer));

        next_button.setText(R.string.baa_next_button);
        next_button.setVisibility(View.VISIBLE);
        next_button.setEnabled(false);
        next_button_description.setVisibility(View.VISIBLE);
        next_button_description.setText(R.string.baa_next_description_2);
    }

    /**
     * Fills every program section. Each container is cleared before new views are added, so
     * repeated emissions don't stack views. Like the answer steps, it draws nothing without a
     * login response.
     */
    private void show_program(NgLoginResponse ng_login_response, Program program) {
        if (ng_login_response == null) return;

        hide_all();

        // The title template takes the customer name first and then the program title.
        title_view.setText(String.format(getString(R.string.baa_program_title), ng_login_response.customer.name, program.title));
        description_view.setText(program.description);
        title_view.setVisibility(View.VISIBLE);
        description_view.setVisibility(View.VISIBLE);

        // A missing or invalid pdf link, or no app able to open it, throws here and is ignored, so
        // the button then does nothing visible.
        pdf_button.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(program.pdf)));
            } catch (Exception ignored) { }
        });

        components_layout.removeAllViews();
        for (Program.Component component : program.components) {
            BaaComponentView component_view = new BaaComponentView(getContext(), component);
            components_layout.addView(component_view);
            // The params are applied after addView. The shared object carries the fixed component
            // size and the end margin.
            component_view.setLayoutParams(component_view_params);
        }

        products_title_view.setText(String.format(getString(R.string.baa_products_title), program.title));
        product_layout_l.removeAllViews();
        product_layout_r.removeAllViews();
        // Products alternate between two columns by their position in product_ids: indexes 0, 2
        // and 4 go left, while 1, 3 and 5 go right. An id missing from the catalog is skipped but
        // still uses its slot, so if ids 0 and 2 are missing the left column is two items shorter.
        for (int index = 0; index < program.product_ids.size(); index++) {
            ProductEx productEx = catalogVM.getProductById(program.product_ids.get(index));
            if (productEx != null) {
                BaaProductView productView = new BaaProductView(getContext(), productEx, country);
                productView.setLayoutParams(product_view_params);
                if (index % 2 == 0)
                    product_layout_l.addView(productView);
                else
                    product_layout_r.addView(productView);
                productView.setOnClickListener(view -> ((BaaProductView) view).start_product_activity(getActivity()));
            }
        }
        // Replaces the cart content with the full product_ids list, not only the products shown
        // above, then offers to open the cart.
        all_cart_button.setOnClickListener(view -> {
            deliveryVM2.cart_clear();
            deliveryVM2.cart_add_bundle(program.product_ids);
            cart_dialog.show();
        });

        ration_title_view.setText(String.format(getString(R.string.baa_ration_title), program.title));
        ration_interval_layout.removeAllViews();
        for (Program.Ration ration : program.rations) {
            RadioButton interval_button = new RadioButton(getContext());
            interval_button.setLayoutParams(ration_interval_view_params);
            interval_button.setText(ration.interval);
            interval_button.setTextSize(16f);
            interval_button.setBackgroundResource(R.drawable.bg_baa_interval);
            interval_button.setButtonDrawable(null);
            interval_button.setPadding(offset_px * 2, offset_px / 2, offset_px * 2, offset_px / 2);
            interval_button.setTag(ration);
            interval_button.setOnCheckedChangeListener(interval_listener);
            ration_interval_layout.addView(interval_button);
        }
        // RadioGroup gives each added button a generated id, which check uses here. Checking the
        // first interval fires interval_listener, which draws that ration. With no rations, the
        // meal sections keep whatever they last showed.
        if (ration_interval_layout.getChildCount() > 0)
            ration_interval_layout.check(ration_interval_layout.getChildAt(0).getId());

        nutrition_recos_layout.removeAllViews();
        // Recommendations are numbered from 1, and each view receives its number.
        int index = 0;
        for (Program.NutritionReco reco : program.nutrition_recos) {
            BaaNutritionRecoView reco_view = new BaaNutritionRecoView(getContext(), reco, ++index);
            reco_view.setLayoutParams(reco_view_params);
            nutrition_recos_layout.addView(reco_view);
        }

        recos_layout.removeAllViews();
        for (Program.Reco reco : program.recos) {
            BaaRecoView reco_view = new BaaRecoView(getContext(), reco);
            reco_view.setLayoutParams(reco_view_params);
            recos_layout.addView(reco_view);
        }

        // The program section becomes visible only after every part is filled.
        program_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the three meal sections for one ration. Each section is cleared first. A null or
     * empty item list hides that section's plus view; otherwise every item adds a product line
     * followed by its small grey label.
     */
    private void showRation(Program.Ration ration) {
        breakfast_products_n_labels_layout.removeAllViews();
        if (ration.breakfast_items != null && !ration.breakfast_items.isEmpty()) {
            breakfast_plus_view.setVisibility(View.VISIBLE);
            for (Program.Ration.Item item : ration.breakfast_items) {
                breakfast_products_n_labels_layout.addView(getRationItemProductView(item.product));
                breakfast_products_n_labels_layout.addView(getRationItemLabelView(item.label));
            }
        }
        else
            breakfast_plus_view.setVisibility(View.GONE);
        lunch_products_n_labels_layout.removeAllViews();
        if (ration.lunch_items != null && !ration.lunch_items.isEmpty()) {
            lunch_plus_view.setVisibility(View.VISIBLE);
            for (Program.Ration.Item item : ration.lunch_items) {
                lunch_products_n_labels_layout.addView(getRationItemProductView(item.product));
                lunch_products_n_labels_layout.addView(getRationItemLabelView(item.label));
            }
        }
        else
            lunch_plus_view.setVisibility(View.GONE);
        dinner_products_n_labels_layout.removeAllViews();
        if (ration.dinner_items != null && !ration.dinner_items.isEmpty()) {
            dinner_plus_view.setVisibility(View.VISIBLE);
            for (Program.Ration.Item item : ration.dinner_items) {
                dinner_products_n_labels_layout.addView(getRationItemProductView(item.product));
                dinner_products_n_labels_layout.addView(getRationItemLabelView(item.label));
            }
        }
        else
            dinner_plus_view.setVisibility(View.GONE);
    }

    /**
     * Product line of a ration item, with the shared top margin that spaces consecutive items
     * apart. Label views get no such params.
     */
    private View getRationItemProductView(String text) {
        TextView product_view = new TextView(getContext());
        product_view.setTextColor(Color.BLACK);
        product_view.setTextSize(18f);
        product_view.setLayoutParams(ration_product_view_params);
        product_view.setText(text);

        return product_view;
    }

    private View getRationItemLabelView(String text) {
        TextView label_view = new TextView(getContext());
        label_view.setTextColor(getResources().getColor(R.color.grey));
        label_view.setTextSize(10f);
        label_view.setText(text);

        return label_view;
    }

    /**
     * Resets to a blank screen before a state is drawn: it hides every section, including the
     * progress frame, and scrolls back to the top.
     */
    private void hide_all() {
        title_view.setVisibility(View.GONE);
        description_view.setVisibility(View.GONE);
        answers_layout.setVisibility(View.GONE);
        next_button.setVisibility(View.GONE);
        next_button_description.setVisibility(View.GONE);
        program_layout.setVisibility(View.GONE);
        progress_frame.setVisibility(View.GONE);
        scroll_view.scrollTo(0, 0);
    }

    /**
     * Runs on every resume, so coming back to the screen calls baaVM.start again. Without a
     * profile it shows a sign-in toast and opens LoginActivity with a request code and a flag.
     * When the user returns, onResume runs again and checks the profile anew.
     */
    @Override
    public void onResume() {
        super.onResume();

        Profile profile = userVM.profile();
        if (profile == null) {
            Toast.makeText(getContext(), "Необходимо авторизоваться", Toast.LENGTH_LONG).show();
            startActivityForResult(new Intent(getActivity(), LoginActivity.class)
                    .putExtra("BAA_FLAG", true), LoginActivity.BAA_CODE);
        }
        else {
            Bundle args = getArguments();
            // Missing arguments or a missing key count as false.
            boolean quiz = args != null && args.getBoolean(QUIZ_TAG, false);
            baaVM.start(quiz);
        }
    }
}
