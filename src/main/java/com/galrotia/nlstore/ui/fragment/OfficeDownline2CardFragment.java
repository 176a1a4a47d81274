/*
 * Shows a detail card for one downline item, passed as a Serializable argument under
 * DOWNLINE_ITEM. The code fills text fields, hides the row of any value that is missing, and wires
 * buttons for calling, opening a vCard, and messaging through WhatsApp or Telegram. One set of
 * views and buttons serves the main person and a parallel co_ set serves the second one. The co_
 * block is shown only for family contracts. Both contact buttons share vcf_progress_flag, so only
 * one vCard download runs at a time. The downloaded card is written to the app's external files
 * directory and opened through a FileProvider URI.
 */
package com.galrotia.nlstore.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.dowline2.Downline2Response;
import com.galrotia.nlstore.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Card fragment whose whole state comes from its arguments bundle. It makes no network call except
 * the vCard downloads started by the contact buttons.
 */
public class OfficeDownline2CardFragment extends Fragment {
    public static final String LOG_TAG = "OFFICE_DOWNL2_CARD_F";
    /**
     * Arguments key. Its value must be a Serializable Downline2Response.Item, or the card stays
     * empty.
     */
    public static final String DOWNLINE_ITEM = "DOWNLINE_ITEM";

    /**
     * Kept for the contact buttons, which reach the API through getNlApi.
     */
    private NLApp app;

    private TextView qualification_view;
    private TextView manager_view;
    private TextView level_view;
    private TextView full_name_view;
    private TextView period_view;
    private TextView pv_and_group_pv_view;
    private TextView month_registration_count_view;
    private TextView parent_id_view;
    private TextView parent_name_view;
    private TextView star_pv_view;
    private TextView registration_view;
    private TextView city_view;
    private TextView name_view;
    private TextView birthdate_view;
    private TextView age_view;
    private TextView phone_view;
    private TextView email_view;
    private TextView social_network_view;

    private TextView co_name_view;
    private TextView co_birthdate_view;
    private TextView co_age_view;
    private TextView co_phone_view;
    private TextView co_email_view;
    private TextView co_city_view;
    private TextView co_social_network_view;
    private View co_layout;

    private View phone_button;
    private View contact_button;
    private View whatsapp_button;
    private View telegram_button;

    private View co_phone_button;
    private View co_contact_button;
    private View co_whatsapp_button;
    private View co_telegram_button;

    /**
     * Shared by contact_button and co_contact_button. It is set on click and cleared in both
     * callbacks of the request, so a second tap while a download is running is ignored. Retrofit
     * delivers enqueue callbacks on the main thread on Android, the same thread as the clicks.
     */
    private boolean vcf_progress_flag = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_office_downline2_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires the host activity's application to be NLApp.
        app = (NLApp) getActivity().getApplication();

        Bundle bundles = this.getArguments();
        // With no argument or a null item, the method returns before any view lookup. The layout
        // then shows its defaults and no button has a listener.
        if (bundles == null || !bundles.containsKey(DOWNLINE_ITEM)) {
            return;
        }

        Downline2Response.Item item = (Downline2Response.Item) bundles.getSerializable(DOWNLINE_ITEM);
        if(item == null) {
            return;
        }

        qualification_view = view.findViewById(R.id.qualification_view);
        manager_view = view.findViewById(R.id.manager_view);
        level_view = view.findViewById(R.id.level_view);
        full_name_view = view.findViewById(R.id.full_name_view);
        period_view = view.findViewById(R.id.period_view);
        pv_and_group_pv_view = view.findViewById(R.id.pv_and_group_pv_view);
        month_registration_count_view = view.findViewById(R.id.month_registration_count_view);
        parent_id_view = view.findViewById(R.id.parent_id_view);
        parent_name_view = view.findViewById(R.id.parent_name_view);
        star_pv_view = view.findViewById(R.id.star_pv_view);
        registration_view = view.findViewById(R.id.registration_view);
        city_view = view.findViewById(R.id.city_view);

        name_view = view.findViewById(R.id.name_view);
        birthdate_view = view.findViewById(R.id.birthdate_view);
        age_view = view.findViewById(R.id.age_view);
        phone_view = view.findViewById(R.id.phone_view);
        email_view = view.findViewById(R.id.email_view);
        social_network_view = view.findViewById(R.id.social_network_view);

        co_name_view = view.findViewById(R.id.co_name_view);
        co_birthdate_view = view.findViewById(R.id.co_birthdate_view);
        co_age_view = view.findViewById(R.id.co_age_view);
        co_phone_view = view.findViewById(R.id.co_phone_view);
        co_email_view = view.findViewById(R.id.co_email_view);
        co_city_view = view.findViewById(R.id.co_city_view);
        co_social_network_view = view.findViewById(R.id.co_social_network_view);
        co_layout = view.findViewById(R.id.co_layout);

        phone_button = view.findViewById(R.id.phone_button);
        contact_button = view.findViewById(R.id.contact_button);
        whatsapp_button = view.findViewById(R.id.whatsapp_button);
        telegram_button = view.findViewById(R.id.telegram_button);

        co_phone_button = view.findViewById(R.id.co_phone_button);
        co_contact_button = view.findViewById(R.id.co_contact_button);
        co_whatsapp_button = view.findViewById(R.id.co_whatsapp_button);
        co_telegram_button = view.findViewById(R.id.co_telegram_button);

        qualification_view.setText(item.qualification);
        manager_view.setText(item.manager);
        // A fixed short suffix follows the level number.
        level_view.setText(item.level + " ур");
        full_name_view.setText(item.full_name);
        period_view.setText(item.period);
        // Html.fromHtml makes the two numbers bold. formatDecimal is called with a null currency,
        // so the values are shown as plain numbers.
        pv_and_group_pv_view.setText(Html.fromHtml("ЛО <b>" + StringUtils.formatDecimal(item.PV, null) + "</b> PV   ГО <b>" + StringUtils.formatDecimal(item.group_pv, null) + "</b> PV"));
        // A null count is displayed as 0.
        month_registration_count_view.setText(Html.fromHtml("Новые менеджеры <b>" + (item.month_registration_count == null ? 0 : item.month_registration_count) + "</b>"));
        parent_id_view.setText(item.parent_id);
        parent_name_view.setText(item.parent_name);
        star_pv_view.setText(StringUtils.formatDecimal(item.star_pv, null));
        registration_view.setText(item.registration);
        city_view.setText(item.city);

        // A family contract fills both name views. Otherwise both name views and the whole
        // co_layout are hidden, so the co_ rows filled below stay invisible.
        if(item.family_contract) {
            name_view.setText(item.name);
            co_name_view.setText(item.co_name);
        } else {
            name_view.setVisibility(View.GONE);
            co_name_view.setVisibility(View.GONE);

            co_layout.setVisibility(View.GONE);
        }

        // Each optional field follows the same rule. A null or empty value hides the row that
        // contains the view, label included, through hideParent. Any other value is written as is.
        if (item.birthdate == null || item.birthdate.isEmpty()) {
            hideParent(birthdate_view);
        } else {
            birthdate_view.setText(item.birthdate);
        }

        if (item.co_birthdate == null || item.co_birthdate.isEmpty()) {
            hideParent(co_birthdate_view);
        } else {
            co_birthdate_view.setText(item.co_birthdate);
        }

        // Age is only checked for null. Concatenation with an empty string turns it into text, so
        // setText receives a CharSequence.
        if (item.age == null) {
            hideParent(age_view);
        } else {
            age_view.setText(item.age + "");
        }

        if (item.co_age == null) {
            hideParent(co_age_view);
        } else {
            co_age_view.setText(item.co_age + "");
        }

        if (item.phone == null || item.phone.isEmpty()) {
            hideParent(phone_view);
        } else {
            phone_view.setText(item.phone);
        }

        if (item.co_phone == null || item.co_phone.isEmpty()) {
            hideParent(co_phone_view);
        } else {
            co_phone_view.setText(item.co_phone);
        }

        if (item.email == null || item.email.isEmpty()) {
            hideParent(email_view);
        } else {
            email_view.setText(item.email);
        }

        if (item.co_email == null || item.co_email.isEmpty()) {
            hideParent(co_email_view);
        } else {
            co_email_view.setText(item.co_email);
        }

        // The co_ city row is also hidden when it matches the main city. With both equal, only one
        // city is shown.
        if (item.co_city == null || item.co_city.isEmpty() || item.co_city.equals(item.city)) {
            hideParent(co_city_view);
        } else {
            co_city_view.setText(item.co_city);
        }

        // The check uses the raw social_network field, but the displayed text comes from the
        // item's formatting method.
        if (item.social_network == null || item.social_network.isEmpty()) {
            hideParent(social_network_view);
        } else {
            social_network_view.setText(item.get_social_network_formatted());
        }

        if (item.co_social_network == null || item.co_social_network.isEmpty()) {
            hideParent(co_social_network_view);
        } else {
            co_social_network_view.setText(item.get_co_social_network_formatted());
        }

        phone_button.setOnClickListener(v -> {
            // Trimming means a blank number such as spaces still shows the error toast.
            // ACTION_VIEW with a tel URI opens the dialer with the number filled in, without
            // placing the call itself.
            if(item.phone == null || item.phone.trim().isEmpty()) {
                Toast.makeText(getContext(), R.string.error_phone, Toast.LENGTH_LONG).show();
            } else {
                Intent callIntent = new Intent(Intent.ACTION_VIEW);
                callIntent.setData(Uri.parse("tel:" + item.phone));

                startActivity(callIntent);
            }
        });

        contact_button.setOnClickListener(v -> {
            // Ignores taps while any vCard download, main or co_, is still running.
            if(vcf_progress_flag) {
                return;
            }

            vcf_progress_flag = true;

            // A null second argument requests the main person's card. co_contact_button passes "1"
            // for the same manager.
            app.getNlApi().getVCFCard(item.manager, null).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                    // The flag is cleared before any processing, so a failure while writing or
                    // opening the file still lets the button be used again.
                    vcf_progress_flag = false;

                    try {
                        // The file is named after item.manager in the app-specific external
                        // directory. Both contact buttons use the same name, so the later download
                        // replaces the earlier one.
                        File file = new File(getContext().getExternalFilesDir(null) + File.separator + item.manager + ".vcf");
                        if(!file.exists()) {
                            file.createNewFile();
                        }

                        // the body can be read only once
                        String vcf = response.body().string();

                        // Passing false to the stream truncates any previous content. A platform
                        // line separator is appended after the card text.
                        FileOutputStream fos = new FileOutputStream(file, false);
                        fos.write((vcf + System.getProperty("line.separator")).getBytes());
                        fos.close();

                        Log.d("DOWNLINE_VCF", vcf);

                        Intent viewContact = new Intent(Intent.ACTION_VIEW);
                        // The authority is the package name plus a fixed suffix, and it must match
                        // a provider declared for this app or getUriForFile throws. The read-grant
                        // flag lets the receiving contacts app open the file.
                        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".my.package.name.provider", file);
                        viewContact.setData(uri);
                        viewContact.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(viewContact);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A network failure re-enables the button and shows a generic toast.
                    vcf_progress_flag = false;

                    Toast.makeText(getContext(), "Ошибка", Toast.LENGTH_LONG).show();
                }
            });
        });

        whatsapp_button.setOnClickListener(v -> {
            if(item.phone == null || item.phone.trim().isEmpty()) {
                Toast.makeText(getContext(), R.string.error_phone, Toast.LENGTH_LONG).show();
                return;
            }

            // The package id is used only to build the store fallback links below.
            final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
            Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);
            try {
                // Only the digits of the phone are placed in the WhatsApp send URI.
                whatsAppIntent.setData(Uri.parse("whatsapp://send?phone=" + StringUtils.extractDigits(item.phone)));

                startActivity(whatsAppIntent);
            } catch (Exception e) {
                try {
                    Log.e(LOG_TAG, "whatsapp error: " + e.getMessage());
                    e.printStackTrace();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + WHATSAPP_PACKAGE_NAME)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + WHATSAPP_PACKAGE_NAME)));
                }
            }
        });

        // The Telegram button is shown and wired only when the item reports a valid username.
        // Otherwise it is hidden and its listener cleared.
        if (item.is_valid_tg_username()) {
            telegram_button.setVisibility(View.VISIBLE);
            telegram_button.setOnClickListener(v -> {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.get_url_tg_username())));
            });
        } else {
            telegram_button.setVisibility(View.GONE);
            telegram_button.setOnClickListener(null);
        }

        // Same rules as phone_button, applied to co_phone.
        co_phone_button.setOnClickListener(v -> {
            if(item.co_phone == null || item.co_phone.trim().isEmpty()) {
                Toast.makeText(getContext(), R.string.error_phone, Toast.LENGTH_LONG).show();
            } else {
                Intent callIntent = new Intent(Intent.ACTION_VIEW);
                callIntent.setData(Uri.parse("tel:" + item.co_phone));

                startActivity(callIntent);
            }
        });

        // Mirrors contact_button for the co_ card. It shares the same progress flag and file name,
        // and its request differs only in the "1" second argument.
        co_contact_button.setOnClickListener(v -> {
            if(vcf_progress_flag) {
                return;
            }

            vcf_progress_flag = true;

            // The second argument "1" selects the co_ variant of the same manager's card.
            app.getNlApi().getVCFCard(item.manager, "1").enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                    vcf_progress_flag = false;

                    try {
                        File file = new File(getContext().getExternalFilesDir(null) + File.separator + item.manager + ".vcf");
                        if(!file.exists()) {
                            file.createNewFile();
                        }

                        // the body can be read only once
                        String vcf = response.body().string();

                        FileOutputStream fos = new FileOutputStream(file, false);
                        fos.write((vcf + System.getProperty("line.separator")).getBytes());
                        fos.close();

                        Log.d("DOWNLINE_VCF", vcf);

                        Intent viewContact = new Intent(Intent.ACTION_VIEW);
                        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".my.package.name.provider", file);
                        viewContact.setData(uri);
                        viewContact.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(viewContact);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    vcf_progress_flag = false;

                    Toast.makeText(getContext(), "Ошибка", Toast.LENGTH_LONG).show();
                }
            });
        });

        // Mirrors whatsapp_button for co_phone, but it tests for the installed package before
        // building the intent.
        co_whatsapp_button.setOnClickListener(v -> {
            if(item.co_phone == null || item.co_phone.trim().isEmpty()) {
                Toast.makeText(getContext(), R.string.error_phone, Toast.LENGTH_LONG).show();
                return;
            }

            final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
            Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);

            try {
                // throws NameNotFoundException when WhatsApp isn't installed
                getContext().getPackageManager().getPackageInfo(WHATSAPP_PACKAGE_NAME, 0);
                whatsAppIntent.setData(Uri.parse("whatsapp://send?phone=" + StringUtils.extractDigits(item.co_phone)));

                startActivity(whatsAppIntent);
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + WHATSAPP_PACKAGE_NAME)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + WHATSAPP_PACKAGE_NAME)));
                }
            }
        });

        // Same visibility rule as the main Telegram button, using the co_ username checks.
        if (item.is_valid_co_tg_username()) {
            co_telegram_button.setVisibility(View.VISIBLE);
            co_telegram_button.setOnClickListener(v -> {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.get_url_co_tg_username())));
            });
        } else {
            co_telegram_button.setVisibility(View.GONE);
            co_telegram_button.setOnClickListener(null);
        }
    }

    /**
     * Hides the direct parent of the given view, not the view itself. Each field passed in must
     * sit inside its own row container, because the parent is cast to View.
     */
    private static void hideParent(View view) {
        ((View)view.getParent()).setVisibility(View.GONE);
    }
}
