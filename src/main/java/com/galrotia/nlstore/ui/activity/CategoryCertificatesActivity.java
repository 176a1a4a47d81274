/*
 * Shows the certificates of one catalog category, split into tabs with one tab per certificate
 * group. The start method passes the category id as an extra. onCreate looks up the category and
 * its certificates through the view models held by the application, and it closes the screen if
 * either is missing. It then builds the list of distinct groups in the order they first appear and
 * gives that list to a ViewPager2. Each page is a CertificateListFragment holding that group's
 * certificates, and TabLayoutMediator labels the tabs with the group titles. Tapping a row opens
 * WebImageActivity with the certificate's big image.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.products.CatalogVM;
import com.galrotia.nlstore.module.products.Category;
import com.galrotia.nlstore.module.products.certificates.Certificate;
import com.galrotia.nlstore.module.products.certificates.CertificateVM;

import java.util.ArrayList;
import java.util.List;

public class CategoryCertificatesActivity extends AppCompatActivity {

    private static final String LOG_TAG = "CATEGORY_CERTIFICATES_A";
    private static final String CATEGORY_ID = "category_id";

    /**
     * Launches the screen for a category. The id travels as an int extra under CATEGORY_ID, and
     * onCreate reads it back with 0 as the default.
     */
    public static void start(Context context, int category_id) {
        Intent intent = new Intent(context, CategoryCertificatesActivity.class);
        intent.putExtra(CATEGORY_ID, category_id);
        context.startActivity(intent);
    }

    private View back_button;
    private TextView screen_title;
    private TabLayout tabs_layout;
    private ViewPager2 view_pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NLApp app = (NLApp) getApplication();

        CertificateVM certificateVM = app.getCertificateVM();
        CatalogVM catalogVM = app.getCatalogVM();

        // 0 is what getIntExtra returns when the extra is absent, and the check below treats 0 as
        // invalid.
        int category_id = getIntent().getIntExtra(CATEGORY_ID, 0);

        Category category = catalogVM.getCategoryById(category_id);

        // If either check fails, the screen shows a generic error toast and closes before any
        // layout is set. The return stops the rest of onCreate from running on a finishing
        // activity.
        if (category_id == 0 || category == null) {
            Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        List<Certificate> certificates = certificateVM.certificate_list(category_id);

        // With nothing to show, the activity closes with only a log line and no toast.
        if (certificates == null || certificates.isEmpty()) {
            Log.e(LOG_TAG, "ошибка: нет сертификатов ??");
            finish();
            return;
        }

        // The screen view is reported only after both lookups pass, so openings that fail are not
        // counted.
        app.getAnalyticsVM().screen_view(this, R.string.ga_category_certificates_screen);

        setContentView(R.layout.activity_category_certificates);

        back_button = findViewById(R.id.back_button);
        screen_title = findViewById(R.id.screen_title);
        tabs_layout = findViewById(R.id.tabs_layout);
        view_pager = findViewById(R.id.view_pager);

        back_button.setOnClickListener(v -> finish());

        String screen_title_format = getString(R.string.category_certificates_screen_title);
        // The title format string takes the category's title_rus as its single argument.
        screen_title.setText(String.format(screen_title_format, category.title_rus));

        // Collects the distinct groups in first-seen order. For certificates in groups A, B, A the
        // result is [A, B]. Groups are compared by id, so the first group object seen for an id
        // supplies that tab's title.
        ArrayList<Certificate.Group> groups = new ArrayList<>();
        for (Certificate certificate : certificates) {
            boolean exists = false;
            for (Certificate.Group group : groups) {
                if (group.id == certificate.group.id) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                groups.add(certificate.group);
            }
        }

        // There is one page per group. The adapter and the tab mediator both index the same groups
        // list, so page n and tab n always refer to the same group.
        view_pager.setAdapter(new FragmentStateAdapter(getSupportFragmentManager(), getLifecycle()) {
            @Override
            public Fragment createFragment(int position) {
                Certificate.Group group = groups.get(position);

                // Runs each time a page is created and filters by group id. The fragment gets a
                // new list holding only that group's certificates, in their original order.
                final ArrayList<Certificate> certificatesInGroup = new ArrayList<Certificate>() {{
                    for (Certificate certificate : certificates) {
                        if (certificate.group.id == group.id) {
                            add(certificate);
                        }
                    }
                }};

                return new CertificateListFragment(certificatesInGroup);
            }

            @Override
            public int getItemCount() {
                return groups.size();
            }
        });
        // Once attached, each tab's text is the title of the group at the same position.
        new TabLayoutMediator(tabs_layout, view_pager, (tab, position) -> tab.setText(groups.get(position).title)).attach();
    }

    /**
     * A page that shows one group's certificates as a vertical list.
     */
    public static class CertificateListFragment extends Fragment {

        private List<Certificate> certificates;

        /**
         * With this constructor certificates stays null, and CertificateAdapter then starts empty
         * because it skips a null list.
         */
        public CertificateListFragment() {
        }

        public CertificateListFragment(List<Certificate> certificates) {
            this.certificates = certificates;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The cast requires the root view of fragment_certificates to be a RecyclerView.
            RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_certificates, container, false);

            view.setLayoutManager(new LinearLayoutManager(getContext()));
            view.setAdapter(new CertificateAdapter(getContext(), certificates));

            return view;
        }
    }

    private static class CertificateHolder extends RecyclerView.ViewHolder {

        private TextView title_view;

        CertificateHolder(@NonNull View itemView) {
            super(itemView);
            title_view = itemView.findViewById(R.id.title_view);
        }

        /**
         * Stores the certificate as the row's tag so that one shared listener can tell which row
         * was tapped.
         */
        void setCertificate(Certificate certificate, View.OnClickListener onClickListener) {
            title_view.setText(certificate.title);
            itemView.setTag(certificate);
            itemView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Copies the given list into its own ArrayList, and it is also the click listener for every
     * row.
     */
    private static class CertificateAdapter extends RecyclerView.Adapter<CertificateHolder> implements View.OnClickListener {

        private Context context;
        private final ArrayList<Certificate> certificates = new ArrayList<>();

        public CertificateAdapter(Context context, List<Certificate> certificates) {
            this.context = context;
            // A null list gives an empty adapter instead of a failure.
            if (certificates != null) {
                this.certificates.addAll(certificates);
            }
        }

        @NonNull
        @Override
        public CertificateHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_certificate, parent, false);
            return new CertificateHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CertificateHolder holder, int position) {
            holder.setCertificate(certificates.get(position), this);
        }

        @Override
        public int getItemCount() {
            return certificates.size();
        }

        @Override
        public void onClick(View v) {
            // Reads back the tag set in setCertificate. A view without a Certificate tag is only
            // logged.
            Object object = v.getTag();

            if (object instanceof Certificate) {
                Certificate certificate = (Certificate) object;
                WebImageActivity.start(context, certificate.big);
            } else {
                Log.e(LOG_TAG, "ошибка: вью не передан сертификат ??");
            }
        }
    }
}
