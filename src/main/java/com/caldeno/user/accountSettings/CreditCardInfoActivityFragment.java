/*
 * Shows the saved payment cards in a RecyclerView and reloads them from the server each time the
 * fragment resumes. Loading and deleting both show the progress bar first. A Retrofit callback
 * then fills listCard, binds a new MyCardAdapter and hides the bar again. Choosing a card saves
 * its id in preferences and, when the screen was opened for a result, returns it to the caller and
 * closes. onCreateView must run before any load, because it sets mContext, view and mRecyclerView.
 * setHasParent must be called before the fragment resumes, or the first load uses the default
 * flags.
 */
package com.caldeno.user.accountSettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldeno.user.DialogUtilities;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.adapters.MyCardAdapter;
import com.caldeno.user.data.model.Card;
import com.caldeno.user.data.model.CreditCardToken;
import com.caldeno.user.data.model.CreditCardTokens;
import com.caldeno.user.data.model.GetCardsData;
import com.caldeno.user.data.model.GetCardsResponse;
import com.caldeno.user.data.remote.PaymentClient;
import com.caldeno.user.data.remote.CaldenoClient;
import com.caldeno.user.utils.PaymentFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the user's saved cards and lets the user pick a default or delete one.
 * PaymentFactory.isSpreedly picks the backend for every call: PaymentClient's card list, or
 * CaldenoClient's single Stripe token.
 */
public class CreditCardInfoActivityFragment extends Fragment {

    ImageView cardImage;
    TextView lastFourView;
    LinearLayout buttonCCAdd;
    LinearLayout buttonCCRemove;
    /**
     * Root view inflated in onCreateView. enableActions and disableActions find the progress bar
     * through it, so they fail if called before the view exists.
     */
    View view;
    CreditCardToken currentCard;
    Context mContext;
    /**
     * Replaced by each load. Deletes clear it in place. The home button returns its last element
     * as the default card.
     */
    List<CreditCardToken> listCard;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    PreferenceUtilities pf = new PreferenceUtilities();
    /**
     * Nullable. It is passed unchanged to PaymentFactory.isSpreedly on every load and delete, and
     * forwarded as an extra to the add-card screen.
     */
    Boolean use_payment_service = null;
    /**
     * True when the screen was opened to pick a card for a caller. Then picking a card, or
     * pressing home with cards loaded, returns the choice and closes the activity.
     */
    boolean HAS_PARENT = false;

    private static String TAG = "dInfoActivityFragment";


    public CreditCardInfoActivityFragment() {
    }

    /**
     * Read at every later load, delete and add, so it must be called before onResume triggers the
     * first getCards.
     */
    public void setHasParent(boolean HAS_PARENT, Boolean use_payment_service) {
        this.HAS_PARENT = HAS_PARENT;
        this.use_payment_service = use_payment_service;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume makes a card added in CreditCardActivity appear when the user
        // comes back.
        getCards();
    }


    public void updateDefaultCreditCard(CreditCardToken card) {

        // Appending "" turns the id into a string, so a null id is saved as the text "null".
        pf.writeKeyValue(mContext, card.getId() + "", "card_uuid");

        if (HAS_PARENT) {
            // With a parent, the id goes back as the "card_uuid" extra with RESULT_OK and the
            // activity ends. Without one, the choice is only saved and the screen stays open.
            Intent intent = new Intent();
            intent.putExtra("card_uuid", card.getId());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }

    }

    public void getCards() {
        // Shows the progress bar before the request. Every callback path below hides it again.
        disableActions();

        // The return after this branch keeps the Stripe request below from being sent as well.
        if (PaymentFactory.isSpreedly(mContext, use_payment_service, HAS_PARENT)) {
            PaymentClient.getPaymentService(mContext).getCards().enqueue(new Callback<GetCardsResponse>() {
                @Override
                public void onResponse(Call<GetCardsResponse> call, Response<GetCardsResponse> response) {


                    // A non-successful response keeps the previous list and adapter on screen.
                    if (response.isSuccessful()) {
                        Log.d(TAG, response.body().getStatus()+"");
                        Log.d(TAG, response.body().getCode()+"");

                        GetCardsData data = response.body().getData();


                        // Each Card is copied into a CreditCardToken so both backends feed the
                        // same adapter. For example, uuid becomes the id and lastFour becomes
                        // last4.
                        listCard = new ArrayList<CreditCardToken>();
                        Card tmpCard;
                        CreditCardToken creditCardToken;
                        for (int index = 0; index < data.getCards().size(); index++) {
                            tmpCard = data.getCards().get(index);
                            creditCardToken = new CreditCardToken();
                            creditCardToken.setId(tmpCard.getUuid());
                            creditCardToken.setToken(tmpCard.getToken());
                            creditCardToken.setName(tmpCard.getDisplayName());
                            creditCardToken.setLast4(tmpCard.getLastFour());
                            creditCardToken.setType(tmpCard.getCardType());

                            Log.i(TAG, creditCardToken.toString());
                            listCard.add(creditCardToken);
                        }

                        // A fresh adapter is built on every load. Selecting a card makes it the
                        // default, and the delete action calls deleteCard.
                        mAdapter = new MyCardAdapter(listCard, new MyCardAdapter.OnCardSelectedListener() {
                            @Override
                            public void onItemClick(CreditCardToken cc) {
                                updateDefaultCreditCard(cc);
                                if (HAS_PARENT) {
                                    getActivity().finish();
                                }
                            }
                        }, new MyCardAdapter.OnCardDeletedClickListener() {
                            @Override
                            public void onItemClick(CreditCardToken cc) {
                                deleteCard(cc);
                            }
                        });

                        mRecyclerView.setAdapter(mAdapter);

                    }
                    // Runs for successful and unsuccessful responses alike.
                    enableActions();
                }

                @Override
                public void onFailure(
                        Call<GetCardsResponse> call, Throwable t) {
                    enableActions();
                }
            });


            return;
        }


        Log.d(TAG, "getStripeTokens:"+ use_payment_service);
        // This backend answers with a single card, which is wrapped below in a one-item list.
        CaldenoClient.getCaldenoService(mContext).getStripeTokens(null).enqueue(new Callback<CreditCardTokens>() {

            @Override
            public void onResponse(Call<CreditCardTokens> call, Response<CreditCardTokens> response) {

                // Hides the progress bar before the body is checked, so it is hidden on both
                // outcomes.
                enableActions();
                if (response.isSuccessful()) {
                    listCard = new ArrayList<CreditCardToken>();
                    CreditCardToken tmp = response.body().getStripeCreditCard();
                    Log.i(TAG, tmp.toString());
                    listCard.add(tmp);
                    mAdapter = new MyCardAdapter(listCard, new MyCardAdapter.OnCardSelectedListener() {
                        @Override
                        public void onItemClick(CreditCardToken cc) {
                            updateDefaultCreditCard(cc);
                            if (HAS_PARENT) {
                                getActivity().finish();
                            }
                        }
                    }, new MyCardAdapter.OnCardDeletedClickListener() {
                        @Override
                        public void onItemClick(CreditCardToken cc) {
                            deleteCard(cc);
                        }
                    });
                    mRecyclerView.setAdapter(mAdapter);
                } else {

                    try {
                        // On an error response, an empty adapter with do-nothing listeners
                        // replaces the list, so a previously shown card disappears. The error body
                        // is read only for the log, and an IOException from reading it is just
                        // printed.
                        listCard = new ArrayList<CreditCardToken>();
                        mAdapter = new MyCardAdapter(listCard, new MyCardAdapter.OnCardSelectedListener() {
                            @Override
                            public void onItemClick(CreditCardToken cc) {
                            }
                        }, new MyCardAdapter.OnCardDeletedClickListener() {
                            @Override
                            public void onItemClick(CreditCardToken cc) {
                            }
                        });
                        mRecyclerView.setAdapter(mAdapter);

                        Log.i(TAG, response.errorBody().string());
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(Call<CreditCardTokens> call, Throwable t) {
                // Stops once the fragment is detached, because getActivity and the dialog need the
                // host activity.
                if (!isAdded()) return;
                enableActions();
                DialogUtilities dialog = new DialogUtilities();

                dialog.showDialog(getActivity(), R.string.generic_error_title, t.getLocalizedMessage());
                // After a network failure, the error dialog is followed by an empty list.
                listCard = new ArrayList<CreditCardToken>();
                mAdapter = new MyCardAdapter(listCard, new MyCardAdapter.OnCardSelectedListener() {
                    @Override
                    public void onItemClick(CreditCardToken cc) {
                    }
                }, new MyCardAdapter.OnCardDeletedClickListener() {
                    @Override
                    public void onItemClick(CreditCardToken cc) {
                    }
                });
                mRecyclerView.setAdapter(mAdapter);

            }
        });
    }

    /**
     * On the Spreedly path the card is deleted by its id. The Stripe path deletes the account's
     * single token and does not use cc.
     */
    public void deleteCard(CreditCardToken cc) {

        disableActions();

        if (PaymentFactory.isSpreedly(mContext, use_payment_service, HAS_PARENT)) {


            PaymentClient.getPaymentService(mContext).deleteCard(cc.getId()).enqueue(new Callback<GetCardsResponse>() {
                @Override
                public void onResponse(Call<GetCardsResponse> call, Response<GetCardsResponse> response) {
                    // A screen the user has left takes no answer.
                    if (!isAdded()) return;
                    if (response.isSuccessful()) {
                        // Empties the list and notifies the adapter so the screen shows no cards
                        // until the reload below answers.
                        listCard.clear();
                        mAdapter.notifyDataSetChanged();
                        mRecyclerView.invalidate();
                        DialogUtilities dialog = new DialogUtilities();
                        String blank = "";
                        String successMessage =
                                getString(R.string.credit_card_list_successfully_deleted);
                        dialog.showDialog(getActivity(), blank, successMessage);
                        // getCards shows the progress until the reload answers.
                        getCards();
                        return;
                    } else {
                        DialogUtilities dialog = new DialogUtilities();
                        String errorMessage =
                                getString(R.string.credit_card_list_are_you_sure);
                        // A server error leaves the list unchanged and only shows this message.
                        dialog.showDialog(getActivity(), R.string.generic_error_title, errorMessage);
                    }
                    // Reached only after an error response, since the success path returns and
                    // leaves the progress bar to getCards.
                    enableActions();
                }

                @Override
                public void onFailure(Call<GetCardsResponse> call, Throwable t) {
                    if (!isAdded()) return;
                    enableActions();
                    DialogUtilities dialog = new DialogUtilities();
                    dialog.showDialog(getActivity(), R.string.generic_error_title, t.getLocalizedMessage());
                }
            });
        } else {

            CaldenoClient.getCaldenoService(mContext).deleteStripeToken(null).enqueue(new Callback<CreditCardTokens>() {

                @Override
                public void onResponse(Call<CreditCardTokens> call, Response<CreditCardTokens> response) {
                    if (!isAdded()) return;
                    // Hides the bar at once. On success, getCards below shows it again for the
                    // reload.
                    enableActions();
                    if (response.isSuccessful()) {
                        listCard.clear();
                        mAdapter.notifyDataSetChanged();
                        mRecyclerView.invalidate();

                        DialogUtilities dialog = new DialogUtilities();
                        String blank = "";
                        String successMessage =
                                getString(R.string.credit_card_list_successfully_deleted);
                        dialog.showDialog(getActivity(), blank, successMessage);
                        Log.d(TAG, "use_payment_service222:"+ use_payment_service);
                        getCards();
                    } else {

                        DialogUtilities dialog = new DialogUtilities();
                        String errorMessage =
                                getString(R.string.credit_card_list_are_you_sure);
                        dialog.showDialog(getActivity(), R.string.generic_error_title, errorMessage);

                    }


                }

                @Override
                public void onFailure(Call<CreditCardTokens> call, Throwable t) {
                    if (!isAdded()) return;
                    enableActions();
                    DialogUtilities dialog = new DialogUtilities();

                    dialog.showDialog(getActivity(), R.string.generic_error_title, t.getLocalizedMessage());


                }
            });
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onOptionsItemSelected receives the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host activity is used for preferences, clients and the backend choice. It is set
        // here so it exists before onResume calls getCards.
        mContext = getActivity();
        view = inflater.inflate(R.layout.fragment_credit_card_info, container, false);

        lastFourView = (TextView) view.findViewById(R.id.textViewCCLastFour);
        cardImage = (ImageView) view.findViewById(R.id.imageViewCCImage);

        buttonCCAdd = (LinearLayout) view.findViewById(R.id.buttonCCAdd);
        buttonCCAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCCAddClicked(v);
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        return view;
    }

    /**
     * Passes both flags to CreditCardActivity as extras named after the fields. No result is
     * awaited, because onResume reloads the list when the user returns.
     */
    public void onCCAddClicked(View v) {
        Intent i = new Intent(getActivity(), CreditCardActivity.class);
        i.putExtra("use_payment_service", use_payment_service);
        i.putExtra("HAS_PARENT", HAS_PARENT);
        startActivity(i);

    }

    /**
     * The progress bar is looked up by id on every call. A layout without it is skipped.
     */
    private void enableActions() {
        if (buttonCCRemove != null)
            buttonCCRemove.setClickable(true);
        ProgressBar progress;
        progress = (ProgressBar) view.findViewById(R.id.progressBarCreditCardInfo);
        if (progress != null) {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    private void disableActions() {
        if (buttonCCRemove != null)
            buttonCCRemove.setClickable(false);
        ProgressBar progress;
        progress = (ProgressBar) view.findViewById(R.id.progressBarCreditCardInfo);
        if (progress != null) {
            // Raises the bar above sibling views so it is drawn on top of the list.
            progress.bringToFront();
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Log.d("MIO", "onOptionsItemSelected");
            // With cards loaded, the last card in the list becomes the default and, with a parent,
            // is returned. Without a parent, the card is only saved and the screen stays open.
            // With no cards, the activity closes.
            if (listCard != null && listCard.size() > 0) {
                updateDefaultCreditCard(listCard.get(listCard.size() - 1));
                return true;
            } else {
                getActivity().finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
