/*
 * Fetches the merchant's rewards program through CaldenoClient and shows either an enrolled layout
 * (reward texts plus a bottle filled by progress) or an unenrolled layout with a join button. The
 * merchant id comes from a string resource and is sent both in the load request started in
 * onCreateView and in the enroll request started by submit. Both requests are asynchronous, and
 * their callbacks write into the views that ButterKnife.bind attached, so each callback first
 * checks getView(). Only the first reward item of the response drives the texts. An attached
 * context that implements OnFragmentInteractionListener receives onButtonPressed calls; other
 * contexts get none.
 */
package com.caldeno.user.rewards;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caldeno.user.DialogUtilities;
import com.caldeno.user.R;
import com.caldeno.user.data.model.rewards.RewardsItem;
import com.caldeno.user.data.model.rewards.RewardsResponse;
import com.caldeno.user.data.remote.CaldenoClient;

import java.text.NumberFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment may implement the
 * {@link RewardsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RewardsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RewardsFragment extends Fragment {

    /**
     * Holds the context from onAttach only when it implements the interface, and is set back to
     * null in onDetach, so it is null whenever no such context is attached.
     */
    private OnFragmentInteractionListener mListener;

    @BindView(R.id.enrolledUser)
    LinearLayout enrolledUser;

    /**
     * This layout is the opposite of enrolledUser: each code path sets one to VISIBLE and the
     * other to GONE, so exactly one of them is shown.
     */
    @BindView(R.id.unenrolledUser)
    LinearLayout unenrolledUser;

    @BindView(R.id.textViewEarnRewards)
    TextView textViewEarnRewards;

    @BindView(R.id.textViewEarnRewardsDescription)
    TextView textViewEarnRewardsDescription;

    @BindView(R.id.textViewNextReward)
    TextView textViewNextReward;

    @BindView(R.id.textViewNextRewardLine1)
    TextView textViewNextRewardLine1;

    @BindView(R.id.textViewNextRewardLine2)
    TextView textViewNextRewardLine2;

    @BindView(R.id.textViewCurrentReward)
    TextView textViewCurrentReward;

    /**
     * Its height is set from the points gained since the last reward, so this layout grows as the
     * user moves toward the next reward.
     */
    @BindView(R.id.background_bottle)
    LinearLayout background_bottle;

    /**
     * The intrinsic height of this image's drawable, minus 30, is the largest height the
     * background can reach.
     */
    @BindView(R.id.imageViewBottle)
    ImageView imageViewBottle;


    public RewardsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RewardsFragment.
     */
    public static RewardsFragment newInstance(String param1, String param2) {
        // The two strings go into the arguments Bundle so they outlive recreation, and onCreate
        // reads them back.
        RewardsFragment fragment = new RewardsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as when the empty constructor is used directly, mParam1 and mParam2
        // stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rewards, container, false);

        // Fills every @BindView field and the buttonJoin click handler; it must run before any of
        // those fields is used.
        ButterKnife.bind(this, view);
        final String merchant_id = getActivity().getString(R.string.merchant_id);

        // The unenrolled layout shows until a reply arrives, and it stays if the request fails or
        // returns no rewards.
        enrolledUser.setVisibility(View.GONE);
        unenrolledUser.setVisibility(View.VISIBLE);

        // enqueue returns at once, and onCreateView returns the view before either callback runs.
        CaldenoClient.getCaldenoService(getActivity()).getRewards(merchant_id).enqueue(new Callback<RewardsResponse>() {
            @Override
            public void onResponse(Call<RewardsResponse> call, Response<RewardsResponse> response) {
                // A view destroyed before the answer came takes no update.
                if (getView() == null) return;
                // A non-2xx status shows the generic error dialog. A 2xx reply with no body or an
                // empty rewards list returns without changing any view.
                if (response.isSuccessful()) {

                    if (response.body() == null) {
                        return;
                    }

                    RewardsResponse r = response.body();
                    Log.i(TAG, r.toString());

                    if (r.getRewardProgram().getMerchantRewardProgram().getRewards() == null) return;
                    if (r.getRewardProgram().getMerchantRewardProgram().getRewards().size() <= 0) return;

                    // Only the first reward in the list is used, for both the points threshold and
                    // the amount.
                    RewardsItem rewardsItem = r.getRewardProgram().getMerchantRewardProgram().getRewards().get(0);

                    // The amount is rounded down and then divided by 100, so 550 becomes 5.5,
                    // which the default-locale currency format then renders.
                    float reward_amt = (float) Math.floor(rewardsItem.getAmount());
                    reward_amt = reward_amt / 100f;
                    NumberFormat nf = NumberFormat.getCurrencyInstance();

                    if (r.getRewardProgram().isEnrolled()) {

                        enrolledUser.setVisibility(View.VISIBLE);
                        unenrolledUser.setVisibility(View.GONE);


                        // Example: 100 points required and 250 current points give 50 points
                        // toward the next reward.
                        int points_required_for_reward = rewardsItem.getPointsRequired();
                        int total_points = r.getRewardProgram().getCurrentPoints();

                        // fill the bottle in proportion to the progress towards the next reward
                        int points_toward_next_reward = total_points % points_required_for_reward;
                        // With an intrinsic height of 330 this is 300, and with 50 of 100 points
                        // backHeight becomes 300 × 0.5 = 150.
                        int beer_height = imageViewBottle.getDrawable().getIntrinsicHeight() - 30;
                        int backHeight = (int) (beer_height * ((double) points_toward_next_reward / points_required_for_reward));
                        Log.i(TAG,"getMeasuredHeight:" + imageViewBottle.getDrawable().getIntrinsicHeight());
                        Log.i(TAG,"backHeight:" + backHeight);
                        Log.i(TAG,"backHeight:" + ((double)points_toward_next_reward / points_required_for_reward));
                        Log.i(TAG,"backHeight:" + r.getRewardProgram().getCurrentPoints() % (points_required_for_reward) / points_required_for_reward);
                        Log.i(TAG,"points_required_for_reward:" + points_required_for_reward);
                        Log.i(TAG,"total_points:" + points_toward_next_reward);

                        // The height change takes effect only when the params are set back on the
                        // view, which asks for a new layout pass.
                        ViewGroup.LayoutParams params = background_bottle.getLayoutParams();
                        params.height = backHeight;
                        background_bottle.setLayoutParams(params);


                        // With 100 required and 250 current this shows 50 stars to go, and the
                        // next line shows 2 rewards available through integer division.
                        textViewNextReward.setText((rewardsItem.getPointsRequired() - r.getRewardProgram().getCurrentPoints() % (rewardsItem.getPointsRequired())) + " stars until your next reward!");
                        textViewNextRewardLine1.setText((r.getRewardProgram().getCurrentPoints() / rewardsItem.getPointsRequired()) + " Reward Available");
                        textViewNextRewardLine2.setText("Up to " + nf.format(reward_amt) + " off per order for each reward");
                    } else {
                        // show controls for joining rewards program:
                        enrolledUser.setVisibility(View.GONE);
                        unenrolledUser.setVisibility(View.VISIBLE);
                    }

                    // These texts are filled for enrolled and unenrolled users alike, after the
                    // branch above.
                    textViewEarnRewards.setText("Earn " + rewardsItem.getPointsRequired() + " stars for a Reward!");
                    textViewCurrentReward.setText((r.getRewardProgram().getCurrentPoints()) + "");

                    textViewEarnRewardsDescription.setText(("Every " + rewardsItem.getPointsRequired() + " stars you earn can be redeemed for a " + nf.format(reward_amt) + " Reward coupon for a future purchase."));

                } else {
                    // error response, no access to resource?
                    DialogUtilities dialogUtilities = new DialogUtilities();
                    dialogUtilities.showDialog(RewardsFragment.this.getContext(), R.string.generic_error_title, R.string.generic_error);
                }
            }

            @Override
            public void onFailure(Call<RewardsResponse> call, Throwable t) {
                // A transport failure, such as no network, gets the same generic dialog as an
                // error status, unless the view is already gone.
                if (getView() == null) return;
                DialogUtilities dialogUtilities = new DialogUtilities();
                dialogUtilities.showDialog(RewardsFragment.this.getContext(), R.string.generic_error_title, R.string.generic_error);
            }
        });

        return view;
    }

    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private static final String TAG = "RewardsFragment";

    /**
     * The binding wires this to buttonJoin. Each click sends a new enroll request for the same
     * merchant id used by the load in onCreateView.
     */
    @OnClick(R.id.buttonJoin)
    public void submit(View view){
        // enroll the user in the rewards program
        final String merchant_id = getActivity().getString(R.string.merchant_id);

        // The reply is handled like the load reply, with the same early returns and texts, except
        // that the bottle background keeps its current height.
        CaldenoClient.getCaldenoService(getActivity()).enrollRewards(merchant_id).enqueue(new Callback<RewardsResponse>() {
            @Override
            public void onResponse(Call<RewardsResponse> call, Response<RewardsResponse> response) {
                // A view destroyed before the answer came takes no update.
                if (getView() == null) return;
                if (response.isSuccessful()) {

                    if (response.body() == null) {
                        return;
                    }

                    RewardsResponse r = response.body();
                    Log.i(TAG, r.toString());

                    if (r.getRewardProgram().getMerchantRewardProgram().getRewards() == null) return;
                    if (r.getRewardProgram().getMerchantRewardProgram().getRewards().size() <= 0) return;

                    RewardsItem rewardsItem = r.getRewardProgram().getMerchantRewardProgram().getRewards().get(0);

                    float reward_amt = (float) Math.floor(rewardsItem.getAmount());
                    reward_amt = reward_amt / 100f;
                    NumberFormat nf = NumberFormat.getCurrencyInstance();

                    // When the response still reports the user as not enrolled, the join controls
                    // stay visible so the user can try again.
                    if (r.getRewardProgram().isEnrolled()) {

                        enrolledUser.setVisibility(View.VISIBLE);
                        unenrolledUser.setVisibility(View.GONE);

                        textViewNextReward.setText((rewardsItem.getPointsRequired() - r.getRewardProgram().getCurrentPoints() % (rewardsItem.getPointsRequired())) + " stars until your next reward!");
                        textViewNextRewardLine1.setText((r.getRewardProgram().getCurrentPoints() / rewardsItem.getPointsRequired()) + " Reward Available");
                        textViewNextRewardLine2.setText("Up to " + nf.format(reward_amt) + " off per order for each reward");
                    } else {
                        // show controls for joining rewards program:
                        enrolledUser.setVisibility(View.GONE);
                        unenrolledUser.setVisibility(View.VISIBLE);
                    }

                    textViewEarnRewards.setText("Earn " + rewardsItem.getPointsRequired() + " stars for a Reward!");
                    textViewCurrentReward.setText((r.getRewardProgram().getCurrentPoints()) + "");

                    textViewEarnRewardsDescription.setText(("Every " + rewardsItem.getPointsRequired() + " stars you earn can be redeemed for a " + nf.format(reward_amt) + " Reward coupon for a future purchase."));

                } else {
                    // error response, no access to resource?
                    DialogUtilities dialogUtilities = new DialogUtilities();
                    dialogUtilities.showDialog(RewardsFragment.this.getContext(), R.string.generic_error_title, R.string.generic_error);
                }
            }

            @Override
            public void onFailure(Call<RewardsResponse> call, Throwable t) {
                if (getView() == null) return;
                DialogUtilities dialogUtilities = new DialogUtilities();
                dialogUtilities.showDialog(RewardsFragment.this.getContext(), R.string.generic_error_title, R.string.generic_error);
            }
        });
    }

    /**
     * Calls reach the activity only while a listener context is attached; otherwise they are
     * dropped.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement the interface is accepted, and interaction events are
        // then not forwarded.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface may be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri given to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
