/*
 * Shows one client's details and purchase history for an office manager, driven by the shared
 * ClientListVM. onViewCreated reads the Client from the arguments and draws it through setClient.
 * It then subscribes to the VM's events and asks the VM for a fresh item. ITEM_RESULT redraws the
 * client and fills the purchase list, PATCH_RESULT redraws it after a comment save, and either
 * fail event shows one reused error toast. Purchase rows share expand_list with the row click
 * listener, so expanded rows stay expanded when rebound.
 */
package com.galrotia.nlstore.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.user.client_list.Client;
import com.galrotia.nlstore.module.user.client_list.ClientListItemResponse;
import com.galrotia.nlstore.module.user.client_list.ClientListVM;
import com.galrotia.nlstore.ui.view.OfficeRegFinalView;
import com.galrotia.nlstore.utils.DateUtils;
import com.galrotia.nlstore.utils.StringUtils;
import com.galrotia.nlstore.utils.ViewUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class OfficeManagerClientVerboseFragment extends Fragment {
	/**
	 * Argument key under which the caller puts the Serializable Client this screen opens with.
	 */
	public static final String CLIENT_TAG = "CLIENT_TAG";
	private static final String LOG_TAG = "OFFICE_M_CLIENT_V";

	private NLApp app;

	private ClientListVM clientListVM;
	/**
	 * Holds the VM event subscription; it is replaced in onSubscribe and disposed in onDestroy.
	 */
	private Disposable disposable;

	/**
	 * The VM's date, used only to label the PV row with a month and year.
	 */
	private Calendar date;
	/**
	 * Created on the first error and shown again on later ones, so repeated failures reuse one
	 * toast.
	 */
	private Toast error_toast;

	private SwipeRefreshLayout swipe_refresh_layout;
	private NestedScrollView scroll_view;

	private TextView client_percent_view;
	private TextView client_id_view;
	private TextView client_name_view;
	private ViewGroup info_layout;
	private EditText edit_comment_view;
	private View save_comment_button;

	private RecyclerView history_list;

	/**
	 * Row title formats: the first, from resources, is for orders and the second is for invoices;
	 * both take an id and then a date.
	 */
	private String order_history_item_title, order_history_item_title_invoice;

	/**
	 * The client being shown; every setClient call replaces it, and the click lambdas read this
	 * field at click time, so they use the latest client.
	 */
	private Client client;

	/**
	 * Purchases the user has expanded; setDocument checks it on bind and item_click_listener
	 * toggles it, with membership decided by Purchase equality through contains and remove.
	 */
	private final ArrayList<ClientListItemResponse.Purchase> expand_list = new ArrayList<>();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_office_manager_client_verbose, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Activity activity = getActivity();
		app = ((NLApp)activity.getApplication());
		app.getAnalyticsVM().screen_view(activity, R.string.ga_manager_client_verbose_screen);

		clientListVM = app.getClientListVM();

		date = Calendar.getInstance();
		// Copies the VM's date so the PV label shows that date's month and year.
		date.setTime(clientListVM.date());

		swipe_refresh_layout = view.findViewById(R.id.swipe_refresh_layout);
		scroll_view =  view.findViewById(R.id.scroll_view);
		client_percent_view  = view.findViewById(R.id.client_percent_view);
		client_id_view   = view.findViewById(R.id.client_id_view);
		client_name_view = view.findViewById(R.id.client_name_view);
		info_layout = view.findViewById(R.id.info_layout);
		edit_comment_view = view.findViewById(R.id.edit_comment_view);
		save_comment_button = view.findViewById(R.id.save_comment_button);

		history_list = view.findViewById(R.id.history_list);
		history_list.setLayoutManager(new LinearLayoutManager(getContext()));

		order_history_item_title         = getString(R.string.order_history_item_title);
		order_history_item_title_invoice = "№ %1$s от %2$s";

		Bundle bundle = getArguments();
		// Missing arguments or a missing key give null here.
		client = bundle == null? null : (Client) bundle.getSerializable(CLIENT_TAG);
		if (client == null) {
			show_error_toast();
		}
		setClient(client);

		// Pull to refresh asks the VM again for this client, and the answer arrives as an
		// ITEM_RESULT or ITEM_FAIL event.
		swipe_refresh_layout.setOnRefreshListener(() -> clientListVM.get_item(client.id));

		clientListVM.event_observable().subscribe(new Observer<ClientListVM.Event>() {
			@Override
			public void onSubscribe(Disposable d) {
				// Drops any earlier subscription so only one observer updates this view.
				if (disposable != null) {
					disposable.dispose();
				}
				disposable = d;
			}

			@Override
			public void onNext(ClientListVM.Event event) {
				// The spinner stays on while either the item load or the comment patch is still
				// running, and this is checked on every event.
				setProgress(clientListVM.progress_item() || clientListVM.progress_patch());
				switch (event) {
					case ITEM_RESULT: {
						ClientListItemResponse response = clientListVM.item_response();
						// A null response leaves the screen as it is.
						if (response == null) {
							return;
						}
						setClient(response.client);
						setPurchases(response.purchases);
						break;
					}

					case PATCH_RESULT: {
						Client _client = clientListVM.patch_response_client();
						if (_client == null) {
							return;
						}
						setClient(_client);
						// The input is cleared only after the patched client comes back, so on
						// PATCH_FAIL the typed text stays.
						edit_comment_view.setText("");
						break;
					}


					case ITEM_FAIL:
					case PATCH_FAIL:
						show_error_toast();
						break;
				}
			}

			@Override
			public void onError(Throwable e) {}

			@Override
			public void onComplete() {}
		});

		// Initial load; the subscription above is set up first so it is in place when the result
		// event comes.
		clientListVM.get_item(client.id);
	}

	/**
	 * Makes the toast lazily and reuses it, so a second error shows the same toast again.
	 */
	private void show_error_toast() {
		if (error_toast == null) {
			error_toast = Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_LONG);
		}
		error_toast.show();
	}

	private void setProgress(boolean progress) {
		swipe_refresh_layout.setRefreshing(progress);
	}

	private void setClient(final Client _client) {
		client = _client;
		// Rows are rebuilt from scratch on each call, so the order of the addView calls below is
		// the order on screen.
		info_layout.removeAllViews();

		if (client.percent == null) {
			client_percent_view.setText("-");
			client_percent_view.setBackgroundResource(R.drawable.background_office_client_list_percent_3c);

		} else {
			client_percent_view.setText(StringUtils.formatDecimal(client.percent, "%"));
			// Each band compares against a value just under 10, 7 and 5, so exactly 10, 7 or 5
			// falls in that band: 10 gives 10c, 7.0 gives 7c, 6.5 gives 5c, and 4 gives 3c, the
			// same as null.
			if (client.percent > 9.999999f) {
				client_percent_view.setBackgroundResource(R.drawable.background_office_client_list_percent_10c);
			} else
			if (client.percent > 6.999999f) {
				client_percent_view.setBackgroundResource(R.drawable.background_office_client_list_percent_7c);
			} else
			if (client.percent > 4.999999f) {
				client_percent_view.setBackgroundResource(R.drawable.background_office_client_list_percent_5c);
			} else {
				client_percent_view.setBackgroundResource(R.drawable.background_office_client_list_percent_3c);
			}
		}

		client_id_view.setText(client.id);
		// A null name hides the row, but an empty name still shows it.
		if (client.full_name == null) {
			client_name_view.setText("");
			client_name_view.setVisibility(View.GONE);
		} else {
			client_name_view.setText(client.full_name);
			client_name_view.setVisibility(View.VISIBLE);
		}

		// info
		if (client.money != null) {
			// currency_sign swaps a known code for its sign; a null currency passes null on to
			// formatDecimal.
			info_layout.addView(new OfficeRegFinalView(getContext(), "Сумма покупок", StringUtils.formatDecimal(client.money, currency_sign(getContext(), client.currency))));
		}
		// Adds one row per balance entry, each with its own currency sign.
		if (client.present_balance != null && client.present_balance.length > 0) {
			for (final Client.PresentBalance present_balance : client.present_balance) {
				info_layout.addView(new OfficeRegFinalView(getContext(), "Накоплено", StringUtils.formatDecimal(present_balance.value, currency_sign(getContext(), present_balance.currency))));

			}
		}
		if (client.pv != null) {
			// The label joins the month name from DateUtils with the VM date's year, and the value
			// is formatted with a null suffix.
			info_layout.addView(new OfficeRegFinalView(getContext(), "PV за " + DateUtils.getMonthStr(getContext(), date) + " " + date.get(Calendar.YEAR), StringUtils.formatDecimal(client.pv, null)));
		}

		if (client.phone != null && !client.phone.isEmpty()) {
			// Two 24dp icons sit at the end of the phone row: the call icon 28dp in from the edge
			// and the other flush with it, leaving a 4dp gap between them.
			OfficeRegFinalView phone_view = new OfficeRegFinalView(getContext(), "Телефон", client.phone);
			// call button
			View call_button = new View(getContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewUtils.pxFromDp(getContext(), 24), ViewUtils.pxFromDp(getContext(), 24));
			params.gravity = Gravity.END;
			params.setMarginEnd(ViewUtils.pxFromDp(getContext(), 28));
			call_button.setLayoutParams(params);
			call_button.setBackgroundResource(R.drawable.ic_downline_call);
			call_button.setOnClickListener(view -> {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the dialer with the raw phone string of the current client.
				intent.setData(Uri.parse("tel:" + client.phone));
				getContext().startActivity(intent);
			});
			phone_view.addView(call_button);
			// WhatsApp button
			View wa_button = new View(getContext());
			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewUtils.pxFromDp(getContext(), 24), ViewUtils.pxFromDp(getContext(), 24));
			params2.gravity = Gravity.END;
			params2.setMarginEnd(ViewUtils.pxFromDp(getContext(), 0));
			wa_button.setLayoutParams(params2);
			wa_button.setBackgroundResource(R.drawable.ic_downline_wa);
			wa_button.setOnClickListener(view -> {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				try {
					// The package lookup throws NameNotFoundException when the messaging app is
					// not installed, which sends the user to the store instead; the send link gets
					// the phone passed through StringUtils.extractDigits.
					getContext().getPackageManager().getPackageInfo("com.whatsapp", 0);
					intent.setData(Uri.parse("whatsapp://send?phone=" + StringUtils.extractDigits(client.phone)));
					getContext().startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					try {
						Intent intent_marketer = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp"));
						getContext().startActivity(intent_marketer);
					} catch (ActivityNotFoundException anfe) {
						Intent intent_browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"));
						getContext().startActivity(intent_browser);
					}
				}
			});
			phone_view.addView(wa_button);

			info_layout.addView(phone_view);
		}
		if (client.city != null) {
			info_layout.addView(new OfficeRegFinalView(getContext(), "Город", client.city));
		}
		if (client.birthdate != null) {
			info_layout.addView(new OfficeRegFinalView(getContext(), "Дата рождения", DateUtils.formatHumanDateFormat(client.birthdate)));
		}
		if (client.email != null) {
			OfficeRegFinalView email_view = new OfficeRegFinalView(getContext(), "E-mail", client.email);
			// Tapping the row opens a mail handler, and any failure, such as having no handler, is
			// swallowed.
			email_view.setOnClickListener(view -> {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("mailto:" + client.email));
					getContext().startActivity(intent);
				} catch (Exception ig) {} // ignore
			});
			info_layout.addView(email_view);
		}
		// Added for every client, unlike the null-checked rows around it.
		info_layout.addView(new OfficeRegFinalView(getContext(), "Открытый вход", client.open? "Да" : "Нет"));
		if (client.comments != null && !client.comments.isEmpty()) {
			info_layout.addView(new OfficeRegFinalView(getContext(), "Комментарий", client.comments));
		}

		// Reset on each setClient; it sends the current client id and the raw text, even when
		// empty, and the outcome comes back as PATCH_RESULT or PATCH_FAIL.
		save_comment_button.setOnClickListener(view -> clientListVM.patch_item(client.id, edit_comment_view.getText().toString()));
	}

	/**
	 * Finds a sign by a case-insensitive match of the code against each Country's currency_code,
	 * and the first match wins. Null gives null, and an unknown code is returned as it is, so
	 * "xyz" with no matching country stays "xyz".
	 */
	private static String currency_sign(final Context context, final String code) {
		if (code == null) {
			return null;
		}
		for (Country country : Country.values()) {
			if (code.equalsIgnoreCase(country.currency_code)) {
				return context.getString(country.currency_sign_res);
			}
		}
		return code;
	}

	private void setPurchases(ClientListItemResponse.Purchase[] purchases) {
		// With no purchases the adapter is cleared and the list is hidden rather than shown empty.
		if (purchases == null || purchases.length == 0) {
			history_list.setAdapter(null);
			history_list.setVisibility(View.GONE);
			return;
		}

		// Arrays.asList wraps the array without copying, so the adapter reads this response's
		// purchases by index.
		final List<ClientListItemResponse.Purchase> documents = Arrays.asList(purchases);
		Log.d(LOG_TAG, "documents.size = " + documents.size());
		history_list.setVisibility(View.VISIBLE);
		// A new adapter is made for each response; the expanded state survives because it lives in
		// expand_list, not in the adapter.
		history_list.setAdapter(new RecyclerView.Adapter<OrderHolder>() {
			@Override
			public OrderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_list, parent, false);
				return new OrderHolder(view);
			}

			@Override
			public void onBindViewHolder(@NonNull OrderHolder holder, int position) {
				holder.setDocument(documents.get(position));
			}

			@Override
			public int getItemCount() {
				return documents.size();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (disposable != null) {
			disposable.dispose();
		}
	}

	/**
	 * Toggles a row by its Purchase tag and records the change in expand_list, so rebinding
	 * through setDocument shows the same state.
	 */
	private final View.OnClickListener item_click_listener = v -> {
		Object tag = v.getTag();
		if (tag instanceof ClientListItemResponse.Purchase) {
			if (expand_list.contains(tag)) {
				expand_list.remove(tag);
				v.findViewById(R.id.content_layout).setVisibility(View.GONE);
				v.findViewById(R.id.mark_expand_up).setVisibility(View.GONE);
				v.findViewById(R.id.mark_expand_down).setVisibility(View.VISIBLE);

			} else {
				expand_list.add((ClientListItemResponse.Purchase) tag);
				v.findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
				v.findViewById(R.id.mark_expand_up).setVisibility(View.VISIBLE);
				v.findViewById(R.id.mark_expand_down).setVisibility(View.GONE);

				// scroll to this item
				int[] v_loc = new int[2];
				v.getLocationInWindow(v_loc);
				final int v_y = v_loc[1];

				int[] s_loc = new int[2];
				scroll_view.getLocationInWindow(s_loc);
				final int s_y = s_loc[1];

				Log.d(LOG_TAG, "v_y = " + v_y + " | s_y = " + s_y);

				// Posted so the scroll runs after the current click handling, once the newly shown
				// content can be laid out.
				scroll_view.post(() -> scroll_view.smoothScrollBy(0, v_y - s_y));
			}
		}
	};

	/**
	 * Hands the tapped purchase to the order history VM to load its details.
	 */
	private final View.OnClickListener more_click_listener = v -> {
		Object tag = v.getTag();
		if (tag instanceof ClientListItemResponse.Purchase) {
			app.getOrderHistoryVM().fetch_details((ClientListItemResponse.Purchase) tag);
		}
	};

	/**
	 * Holds one purchase row; setDocument runs again each time the row is bound.
	 */
	private class OrderHolder extends RecyclerView.ViewHolder {
		private View layout_title;
		private View check_mark_view;
		private TextView order_title;
		private View mark_expand_up, mark_expand_down;
		private View content_layout;
		private TextView customer_view;
		private TextView status_view;
		private TextView arrival_date_view;
		private View arrival_date_layout;
		private TextView period_view;
		private TextView price_view;
		private TextView pv_view;
		private View load_more_button;
		private View review_button;

		OrderHolder(@NonNull View itemView) {
			super(itemView);
			layout_title     = itemView.findViewById(R.id.layout_title);
			check_mark_view  = itemView.findViewById(R.id.check_mark_view);
			order_title      = itemView.findViewById(R.id.order_title);
			mark_expand_up   = itemView.findViewById(R.id.mark_expand_up);
			mark_expand_down = itemView.findViewById(R.id.mark_expand_down);
			content_layout   = itemView.findViewById(R.id.content_layout);

			customer_view 		= itemView.findViewById(R.id.customer_view);
			status_view 		= itemView.findViewById(R.id.status_view);
			arrival_date_view 	= itemView.findViewById(R.id.arrival_date_view);
			// The arrival date and the review button are hidden here once and are never shown by
			// setDocument.
			arrival_date_view.setText("");
			arrival_date_layout = itemView.findViewById(R.id.arrival_date_layout);
			arrival_date_layout.setVisibility(View.GONE);
			period_view 		= itemView.findViewById(R.id.period_view);
			price_view 			= itemView.findViewById(R.id.price_view);
			pv_view 			= itemView.findViewById(R.id.pv_view);
			load_more_button 	= itemView.findViewById(R.id.load_more_button);
			review_button = itemView.findViewById(R.id.review_button);
			review_button.setVisibility(View.GONE);
		}

		@SuppressLint("DefaultLocale")
		void setDocument(final ClientListItemResponse.Purchase document) {
			// The expanded state comes from expand_list, so a recycled row shows its new
			// purchase's state, not the previous one's.
			final boolean expanded = expand_list.contains(document);

			// title
			if (document.status != null && document.status.equalsIgnoreCase("Проведен")) {
				check_mark_view.setVisibility(View.VISIBLE);
				layout_title.setBackgroundColor(Color.argb(0xFF, 0xEB, 0xEB, 0xEB)); // #EBEBEB
			} else {
				check_mark_view.setVisibility(View.GONE);
				layout_title.setBackgroundColor(0xFFFFFFFF);
			}
			String order_number = "";
			// The order id takes priority over the invoice id. With neither, the title is empty,
			// and a missing date leaves the date part empty.
			if (document.order_id != null) {
				order_number = String.format(order_history_item_title, document.order_id, document.order_created != null ? DateUtils.DATE_FORMAT.format(document.order_created) : "");
			} else if (document.invoice_id != null) {
				order_number = String.format(order_history_item_title_invoice, document.invoice_id, document.invoice_created != null ? DateUtils.DATE_FORMAT.format(document.invoice_created) : "");
			}
			order_title.setText(order_number);

			// expanding marks
			mark_expand_up.setVisibility(expanded ? View.VISIBLE : View.GONE);
			mark_expand_down.setVisibility(expanded ? View.GONE : View.VISIBLE);
			content_layout.setVisibility(expanded ? View.VISIBLE : View.GONE);

			// The tag lets the shared click listeners find which purchase a row shows.
			itemView.setTag(document);
			itemView.setOnClickListener(item_click_listener);

			// The customer field shows the screen's client id, not a value from the purchase.
			customer_view.setText(client.id);
			status_view.setText(document.status);

			if (document.period != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(document.period);
				period_view.setText(String.format(Locale.getDefault(), "%s %d", DateUtils.getMonthStr(getContext(), cal), cal.get(Calendar.YEAR)));
			} else {
				period_view.setText("");
			}

			String currencySign = document.currency;
			// Only RUB is swapped for a resource sign, and any other code is shown as is. A null
			// currency is passed on as null.
			if ("RUB".equalsIgnoreCase(currencySign)) {
				currencySign = getString(R.string.ru_sign);
			}
			price_view.setText(StringUtils.formatDecimal(document.total_price, currencySign));
			pv_view.setText(StringUtils.formatDecimal(document.total_pv, "PV"));

			load_more_button.setTag(document);
			load_more_button.setOnClickListener(more_click_listener);
		}
	}
}
