/*
 * Shows the current month's budget as a battery whose fill is the share of the monthly limit not
 * yet spent, with labels for cash spent, the remaining budget, the percentage and a per-day
 * allowance. updateDataFromDb reads or creates the month's budget and the month's spending.
 * refreshBatteryViewAndLabels then writes the label text and, once the layout has real sizes,
 * moves the fill and labels. Two layout listeners are chained: the container's first changed
 * layout computes batteryScale and installs the wrapper listener, and positioning waits until that
 * listener exists. Animation length grows with the distance between the old and new level.
 */
package pl.calvenix.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.model.Budget;
import pl.calvenix.ui.activity.AddCashflowActivity;
import pl.calvenix.ui.activity.MainActivity;
import pl.calvenix.ui.activity.TutorialActivity;
import pl.calvenix.ui.view.simple.OnSizeChangedRelativeLayout;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.DateUtils;
import pl.calvenix.util.SpannableUtils;
import pl.calvenix.util.Utils;

public class BatteryFragment extends SherlockFragment implements MainActivity.OnMainActivityRefreshRequestListener {

	/**
	 * Set by scaleView to the smaller of the width-based and height-based ratios; every scaled dp
	 * offset below multiplies by it, and it stays 0 until the container has been laid out.
	 */
	private float batteryScale;
	private OnSizeChangedRelativeLayout batteryWrapper, batteryAndLabelsContainer;
	private View batteryLevelWrapper, batteryLevelView, batteryFloor, batteryGrid, batteryBackDrop,
			batteryFront;
	/**
	 * batteryLevel is the level last applied to the views and starts at -1; newBatteryLevel is the
	 * target computed from the database, clamped to 0..100.
	 */
	private int batteryLevel = -1, newBatteryLevel;
	private View cashSpentContainer, budgetContainer;
	private TextView cashSpentView, budgetLabel, budgetView, budgetPercentageView;
	private TextView remainDaysButton;
	private View remainDaysButtonWrapper, addCashFlowButtonWrapper;
	private TextView addCashFlowButton;
	private View infoButton;
	private ObjectAnimator cashSpentContainerObjectAnimator, budgetContainerObjectAnimator,
			budgetPercentageViewObjectAnimator, batteryLevelViewObjectAnimator;

	/**
	 * Both keep their previous values when a later read fails to replace them.
	 */
	private double limit = 0.0, cashSpent = 0.0;
	private String currencyString = CurrencyUtils.CURRENCY_DEFAULT;
	/**
	 * Set on every view creation so that the wrapper's first changed layout places everything at
	 * level 0 without animation, and the following refresh animates up from empty.
	 */
	private boolean shouldAnimateFromLevel0;

	/**
	 * The limit-setup prompt is requested at most once per fragment instance; after that a missing
	 * budget is created instead.
	 */
	private boolean askForLimitSetup = true;

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.battery_fragment, null);
		shouldAnimateFromLevel0 = true;

		// battery-related
		batteryLevelWrapper = v.findViewById(R.id.batteryLevelWrapper);
		batteryLevelView = v.findViewById(R.id.batteryLevelView);
		batteryAndLabelsContainer = (OnSizeChangedRelativeLayout) v.findViewById(R.id.batteryAndLabelsContainer);
		batteryWrapper = (OnSizeChangedRelativeLayout) v.findViewById(R.id.batteryWrapper);

		cashSpentContainer = v.findViewById(R.id.cashSpentContainer);
		cashSpentView = (TextView) v.findViewById(R.id.cashSpentView);

		budgetContainer = v.findViewById(R.id.budgetContainer);
		budgetLabel = (TextView) v.findViewById(R.id.budgetLabel);
		budgetView = (TextView) v.findViewById(R.id.budgetView);
		budgetPercentageView = (TextView) v.findViewById(R.id.budgetPercentageView);
		infoButton = v.findViewById(R.id.infoButton);

		batteryFloor = v.findViewById(R.id.batteryFloor);
		batteryGrid = v.findViewById(R.id.batteryGrid);
		batteryBackDrop = v.findViewById(R.id.batteryBackDrop);
		batteryFront = v.findViewById(R.id.batteryFront);

		// bottom buttons
		remainDaysButtonWrapper = v.findViewById(R.id.remainDaysButtonWrapper);
		remainDaysButton = (TextView) v.findViewById(R.id.remainDaysButton);

		addCashFlowButtonWrapper = v.findViewById(R.id.addCashFlowButtonWrapper);
		addCashFlowButton = (TextView) v.findViewById(R.id.addCashFlowButton);

		// Installed only from the container listener, and it runs on every wrapper layout from
		// then on. A changed layout snaps the views to 0 the first time or to the last applied
		// level, and refreshBatteryViewAndLabels then animates them to newBatteryLevel.
		final OnSizeChangedRelativeLayout.OnLayoutChangedListener batteryWrapperOnLayoutChangedListener = new OnSizeChangedRelativeLayout.OnLayoutChangedListener() {
			@Override
			public void onLayout(boolean changed, int l, int t, int r, int b) {
				if (changed) {
					if (shouldAnimateFromLevel0) {
						setBatteryLevelAndLabelsPositions(0, false);
					} else {
						setBatteryLevelAndLabelsPositions(batteryLevel, false);
					}
					shouldAnimateFromLevel0 = false;
				}
				refreshBatteryViewAndLabels();

				// The activity's intent goes to MainActivity.onRawNewIntent only when its
				// "intent_extra_was_used" extra is absent or false, and only after the battery has
				// been positioned.
				if (!getActivity().getIntent().getBooleanExtra("intent_extra_was_used", false)
						&& getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).onRawNewIntent(getActivity().getIntent());
				}
			}
		};
		batteryAndLabelsContainer.setOnLayoutChangedListener(new OnSizeChangedRelativeLayout.OnLayoutChangedListener() {
			@Override
			public void onLayout(boolean changed, int l, int t, int r, int b) {
				// On a size change this installs the wrapper listener and recomputes batteryScale
				// from the container size, for example 1000 by 800 pixels.
				if (changed) {
					batteryWrapper.setOnLayoutChangedListener(batteryWrapperOnLayoutChangedListener);
					scaleView(r - l, b - t);
				}

				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) batteryFloor.getLayoutParams();
				// Places the floor 30 scaled dp above the wrapper bottom in container coordinates;
				// at density 1 and scale 1 with wrapper bottom 600 and t 0 this gives 570.
				lp.topMargin = (int) (batteryWrapper.getBottom() + t - Utils.getPixels(getActivity(), 20)
						* batteryScale - Utils.getPixels(getActivity(), 10) * batteryScale);
				lp.width = r - l;
				// Keeps the floor at a 360:171 aspect ratio of the container width: width 720
				// gives height 342.
				lp.height = (int) ((float) lp.width / Utils.getPixels(getActivity(), 360)
						* Utils.getPixels(getActivity(), 171));
				batteryFloor.setLayoutParams(lp);
			}
		});

		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TutorialActivity.class);
				intent.putExtra("from_info", true);
				startActivity(intent);
			}
		});

		// bottom buttons
		remainDaysButtonWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int monthStart = UserPrefsDao.getMonthStart(getActivity());
				// Opens history stats for the period containing today, using the user's month
				// start day.
				MainActivity.showHistoryStatsFragment(getActivity(), DateUtils.getMonthYearForDate(new Date(), monthStart));
			}
		});

		addCashFlowButtonWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AddCashflowActivity.class));
			}
		});

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		addCashFlowButton.setText(SpannableUtils.formatWithSpans(getString(R.string.battery_add_cash_flow),
				getString(R.string.battery_add_cash_flow2), new RelativeSizeSpan(0.7f)));
		onMainActivityRefreshRequest();
	}

	private void updateDataFromDb() {
		// Reset on each refresh so that a failing currency lookup shows the default and not a
		// stale value.
		currencyString = CurrencyUtils.CURRENCY_DEFAULT;
		int monthStart = UserPrefsDao.getMonthStart(getActivity());
		try {
			DbHelper dbHelper = DbHelper.getDbHelper(getActivity());

			// Setup currency.
			try {
				currencyString = CurrencyUtils.getCurrency(getActivity(), dbHelper);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Budget budget = new BudgetDao().getBudgetByMonthOrNull(dbHelper, new Date(), monthStart);
			if (budget == null) {
				// Without a budget, the parent SummaryFragment is asked once to show limit setup
				// and limit stays unchanged; otherwise a budget for the month is created and its
				// amount used.
				if (askForLimitSetup && getParentFragment() instanceof SummaryFragment) {
					askForLimitSetup = false;
					((SummaryFragment) getParentFragment()).showSetupLimitActivity(true);
				} else {
					limit = new BudgetDao().createBudgetForMonth(dbHelper, new Date(), monthStart).getAmount();
				}
			} else {
				limit = budget.getAmount();
			}
		} catch (Exception ex) {
			// Any failure while reading the budget leaves a limit of 0, which later yields level
			// 0.
			limit = 0.0;
			ex.printStackTrace();
		}

		// calculate level and cashSpent
		Cursor c = null;
		String queryForGettingBalanceAndCashSpent = SummaryFragment
				.getQueryForGettingBalanceAndCashSpent(
						DateUtils.getRawDateForMonth(DateUtils.getMonthYearForDate(new Date(), monthStart)),
						monthStart);
		try {
			// Column 1 of the first row is taken as the cash spent, stored as an absolute value;
			// with no row or on error cashSpent keeps its old value.
			c = DbHelper.getDbHelper(getActivity()).getDb().rawQuery(queryForGettingBalanceAndCashSpent, null);
			if (c.moveToFirst()) {
				try {
					cashSpent = Math.abs(c.getDouble(1));
				} catch (Exception ignored) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// Example: limit 1000 and spent 250 give 75. With limit 0 the double division gives NaN
		// (spent 0) or negative infinity (spent above 0), and both cast to an int that ends as 0.
		newBatteryLevel = (int) ((limit - cashSpent) * 100d / limit);
		if (newBatteryLevel < 0) {
			newBatteryLevel = 0;
		} else if (newBatteryLevel > 100) {
			newBatteryLevel = 100;
		}
	}

	@Override
	public void onMainActivityRefreshRequest() {
		// Before onCreateView has returned, or after the view is destroyed, there are no views to
		// update, so nothing is read.
		if (getView() != null) {
			updateDataFromDb();
			refreshBatteryViewAndLabels();
		}
	}

	@Override
	public void onMainActivityRefreshRequestAfterSyncFail() {
	}

	public void refreshActionBar(SherlockFragmentActivity activity) {
		if (activity != null) {
			int monthStart = UserPrefsDao.getMonthStart(activity);
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			activity.getSupportActionBar().setHomeButtonEnabled(false);
			activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
			Calendar tempCal = new GregorianCalendar();
			tempCal.setTime(DateUtils.getMonthYearForDate(new Date(), monthStart));
			// Calendar.MONTH is zero-based, so it indexes the months array directly and is
			// followed by the year.
			String title = activity.getResources().getStringArray(R.array.months)[tempCal.get(Calendar.MONTH)]
					+ " " + tempCal.get(Calendar.YEAR);
			activity.getSupportActionBar().setTitle(title);
			activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			onMainActivityRefreshRequest();
		}
	}

	private void refreshBatteryViewAndLabels() {
		refreshLabelsText();

		// Positioning needs real sizes and the installed wrapper listener, which guarantees
		// scaleView has already set batteryScale; otherwise only the text changes.
		if (getView() != null && batteryWrapper != null && batteryWrapper.getHeight() != 0
				&& batteryWrapper.getBottom() != 0 && batteryLevelWrapper.getHeight() != 0
				&& batteryWrapper.getOnLayoutChangedListener() != null) {
			setBatteryLevelAndLabelsPositions(true);
		}
	}

	private void refreshLabelsText() {
		CurrencyUtils.setAmountWithCurrency(cashSpentView, cashSpent, currencyString, true);

		// Negative means overspent: the label switches, the amount turns orange and its absolute
		// value is shown.
		double budget = limit - cashSpent;

		budgetLabel.setText(budget < 0 ? R.string.battery_budget_minus : R.string.battery_budget);

		Utils.setTextColorToBlackOrOrange(budgetView, budget < 0);
		CurrencyUtils.setAmountWithCurrency(budgetView, Math.abs(budget), currencyString, true);
		// measure(0, 0) uses unspecified specs so the measured height is current when
		// setBatteryLevelAndLabelsPositions offsets budgetContainer by it.
		budgetView.measure(0, 0);
		budgetContainer.measure(0, 0);

		budgetPercentageView.setText(String.valueOf(newBatteryLevel) + "%");

		int daysToTheEndOfMonth = DateUtils.daysToEndOfMonth(UserPrefsDao.getMonthStart(getActivity()));
		double div = daysToTheEndOfMonth;
		// Zero days left is treated as one to avoid dividing by zero. Example: limit 1000, spent
		// 400 and 10 days give 60 per day; overspending gives 0.
		if (div == 0) {
			div = 1;
		}
		double amountPerDayLeftResult = (limit - cashSpent) / div;
		if (amountPerDayLeftResult < 0) {
			amountPerDayLeftResult = 0;
		}
		remainDaysButton.setText(SpannableUtils.formatWithSpans(
				getString(R.string.battery_remain_days),
				getResources().getQuantityString(R.plurals.remaining, daysToTheEndOfMonth),
				new RelativeSizeSpan(1f),
				getResources().getQuantityString(R.plurals.time_days, daysToTheEndOfMonth,
						daysToTheEndOfMonth), new RelativeSizeSpan(1f), Utils
						.formatDouble(amountPerDayLeftResult > 0 ? amountPerDayLeftResult : 0d),
				new RelativeSizeSpan(1.2f), currencyString, new RelativeSizeSpan(1f)));
	}

	public void setBatteryLevelAndLabelsPositions(boolean withAnimation) {
		setBatteryLevelAndLabelsPositions(newBatteryLevel, withAnimation);
	}

	public void setBatteryLevelAndLabelsPositions(int level, boolean withAnimation) {
		// setting animation duration behaves in the way that the greater distance between start point and
		// its final point the longer duration of animation
		long animDuration = (long) (Math.abs((batteryLevel - level) / 100.0f) * 1800);
		batteryLevel = level;
		float levelF = level / 100.0f;

		// The height available for the fill is the wrapper height less 47 scaled dp; posYMax is
		// the lowest y any label may take, 5 dp above its bottom.
		int animatedViewHeight = batteryWrapper.getHeight()
				- (int) (Utils.getPixels(getActivity(), 47) * batteryScale);
		int posYMax = batteryWrapper.getTop() + animatedViewHeight - Utils.getPixels(getActivity(), 5);

		// Fill height in pixels, 6 dp short of the proportional value and never negative; height
		// 500 at level 50 gives 250 minus 6 dp.
		int levelHeight = (int) (animatedViewHeight * levelF) - Utils.getPixels(getActivity(), 6);
		if (levelHeight < 0) {
			levelHeight = 0;
		}

		// animate levelView
		float levelViewY = batteryLevelWrapper.getHeight() * (100 - level) / 100.0f;
		if (withAnimation) {
			batteryLevelViewObjectAnimator = ObjectAnimator.ofFloat(batteryLevelView, "y", levelViewY)
					.setDuration(animDuration);
			batteryLevelViewObjectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			batteryLevelViewObjectAnimator.start();
		} else {
			// Cancelling first stops a still-running animation from later overriding the position
			// set directly here.
			if (batteryLevelViewObjectAnimator != null) {
				batteryLevelViewObjectAnimator.cancel();
			}
			ViewHelper.setY(batteryLevelView, levelViewY);
		}

		// animate cashSpentView
		int cashSpentY = batteryWrapper.getTop() + (animatedViewHeight - levelHeight) / 2
				+ Utils.getPixels(getActivity(), (int) (22 * batteryScale) - 18);
		if (withAnimation) {
			cashSpentContainerObjectAnimator = ObjectAnimator.ofFloat(cashSpentContainer, "y",
					(float) cashSpentY).setDuration(animDuration);
			cashSpentContainerObjectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			cashSpentContainerObjectAnimator.start();
		} else {
			if (cashSpentContainerObjectAnimator != null) {
				cashSpentContainerObjectAnimator.cancel();
			}
			ViewHelper.setY(cashSpentContainer, cashSpentY);
		}

		// animate budgetContainer
		int posY = batteryWrapper.getTop() + (animatedViewHeight - levelHeight / 2);
		if (posY > posYMax) {
			posY = posYMax;
		}

		budgetContainer.measure(0, 0);
		// Subtracting the measured height makes the container's bottom, not its top, follow posY.
		int budgetViewY = Utils.getPixels(getActivity(), (int) (22 * batteryScale) + 25) + posY
				- budgetContainer.getMeasuredHeight();
		if (withAnimation) {
			budgetContainerObjectAnimator = ObjectAnimator.ofFloat(budgetContainer, "y",
					(float) budgetViewY).setDuration(animDuration);
			budgetContainerObjectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			budgetContainerObjectAnimator.start();
		} else {
			if (budgetContainerObjectAnimator != null) {
				budgetContainerObjectAnimator.cancel();
			}
			ViewHelper.setY(budgetContainer, budgetViewY);
		}

		// animate budgetPercentageView
		posY = batteryWrapper.getTop() + (animatedViewHeight - levelHeight);
		if (posY > posYMax) {
			posY = posYMax;
		}
		int budgetPercentageViewY = posY
				+ Utils.getPixels(getActivity(), (int) (22 * batteryScale) - 18);
		if (withAnimation) {
			budgetPercentageViewObjectAnimator = ObjectAnimator
					.ofFloat(budgetPercentageView, "y", (float) budgetPercentageViewY)
					.setDuration(animDuration);
			budgetPercentageViewObjectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			budgetPercentageViewObjectAnimator.start();
		} else {
			if (budgetPercentageViewObjectAnimator != null) {
				budgetPercentageViewObjectAnimator.cancel();
			}
			ViewHelper.setY(budgetPercentageView, budgetPercentageViewY);
		}
	}

	private void scaleView(int width, int height) {
		float originalWidth = Utils.getPixels(getActivity(), 115);
		float originalHeight = Utils.getPixels(getActivity(), 277);

		// The width ratio is scaled by 0.36 before taking the minimum. Example at density 1 with
		// 1000 by 800: scaleW 3.13 and scaleH 2.89, so the scale is 2.89 and the grid margins
		// become 60 and 69.
		float scaleW = ((float) width / originalWidth) * 0.36f;
		float scaleH = (float) height / originalHeight;
		batteryScale = Math.min(scaleW, scaleH);

		// adjust grid margin top & bottom
		int gridMarginTop = (int) (Utils.getPixels(getActivity(), 21) * batteryScale),
				gridMarginBottom = (int) (Utils.getPixels(getActivity(), 24) * batteryScale);
		RelativeLayout.LayoutParams rlpGrid = (RelativeLayout.LayoutParams) batteryGrid.getLayoutParams();
		rlpGrid.topMargin = gridMarginTop;
		rlpGrid.bottomMargin = gridMarginBottom;
		batteryGrid.setLayoutParams(rlpGrid);

		// set real size for batteryBackDrop and batteryFront
		batteryBackDrop.getLayoutParams().width = (int) (batteryScale * originalWidth);
		batteryBackDrop.getLayoutParams().height = (int) (batteryScale * originalHeight);
		batteryBackDrop.setLayoutParams(batteryBackDrop.getLayoutParams());

		batteryFront.getLayoutParams().width = (int) (batteryScale * originalWidth);
		batteryFront.getLayoutParams().height = (int) (batteryScale * originalHeight);
		batteryFront.setLayoutParams(batteryFront.getLayoutParams());

		RelativeLayout.LayoutParams rlpBatteryLevel = (RelativeLayout.LayoutParams) batteryLevelWrapper
				.getLayoutParams();
		// The level wrapper gets the grid's margins so the fill spans exactly the grid area.
		rlpBatteryLevel.topMargin = gridMarginTop;
		rlpBatteryLevel.bottomMargin = gridMarginBottom;
		batteryLevelWrapper.setLayoutParams(rlpBatteryLevel);

	}

}
