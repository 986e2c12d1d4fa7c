package pl.calvenix.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.R;
import pl.calvenix.api.dao.UserTokenDao;
import pl.calvenix.api.dao.generic.Dao;
import pl.calvenix.api.dao.generic.ResultDao;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.api.entity.MyNameValuePair;
import pl.calvenix.api.entity.Result;
import pl.calvenix.api.entity.User;
import pl.calvenix.api.entity.UserToken;
import pl.calvenix.api.tasks.ResultTaskWithDialog;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.DbSettingsDao;
import pl.calvenix.db.dao.GroupBudgetDao;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.db.dao.PeriodBudgetDao;
import pl.calvenix.db.dao.SettingsDao;
import pl.calvenix.db.dao.SystemSettingsDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.db.dao.generic.BaseSettingsDao;
import pl.calvenix.db.dao.generic.GlobalEntityDao;
import pl.calvenix.model.Budget;
import pl.calvenix.model.CashFlow;
import pl.calvenix.model.Group;
import pl.calvenix.model.GroupBudget;
import pl.calvenix.model.PeriodBudget;
import pl.calvenix.model.Setting;
import pl.calvenix.model.Tag;
import pl.calvenix.model.generic.GlobalEntity;
import pl.calvenix.util.CurrencyUtils;
import pl.calvenix.util.JsonUtils;
import pl.calvenix.util.LangUtils;
import pl.calvenix.util.SqlQueryUtils;
import pl.calvenix.util.Utils;

/**
 * Klasa obsługująca synchronizację z serwerem. W tej klasie znajduje
 * się cała logika synchronizacji na urządzeniu i między serwerem.
 */
public class SyncManager {

	/** Słuchacz zdarzeń synchronizacji */
	public interface OnSyncListener {

		/** Synchronizacja zakończona sukcesem */
		void onSyncSuccess();

		/** Synchronizacja zakończona niepowodzeniem */
		void onSyncFailed();

	}

	/** Słuchacz zdarzeń do 'eventowania' w Activity
	 * typu autosynchronizacja czy coś takiego */
	public interface SyncRequestListener {

		/**
		 * Gdy zażądana synchronizacja normalna - użytkownik wcisnął
		 * odpowiedni przycisk.
		 *
		 * @return czy internet jest podpięty
		 */
		boolean onNormalSyncRequestAndReturnNetworkState();

		/**
		 * Gdy zażądano autosynchronizacji.
		 */
		void onAutoSyncRequest();

	}

	/**
	 * Zadanie odpowiedzialne za synchronizację.
	 *
	 */
	private class SyncTask extends ResultTaskWithDialog<Void, Void> {

		public SyncTask(Context context, boolean hideProgress) {
			super(context, hideProgress, R.string.sync_manager_wait);
			// Errors are reported by the toast in onError instead of the base class's toast of the
			// raw error code. The dialog cannot be cancelled, so a sync that has started is not cut
			// off halfway by the user.
			setShowError(false);
			setDialogCancelable(false);
			setOperationCanceledText(R.string.sync_manager_sync_canceled);
		}

		@Override
		protected Result<Void> doInBackground(Void... params) {
			Result<Void> result = new Result<Void>();
			// The result code keeps its default, internal_error, when startSync returns false, and
			// the base task is left to treat that as an error.
			if (startSync()) {
				result.setCode("ok");
			}
			return result;
		}

		@Override
		public void onSuccess(Result<Void> result) {
			super.onSuccess(result);
			notifySyncSuccessInUIThread();
		}

		@Override
		public void onError(Result<Void> result) {
			Utils.showToast(context, R.string.sync_manager_sync_fail);
			super.onError(result);
			notifySyncFailedInUIThread();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			notifySyncFailedInUIThread();
		}

	}

	/**
	 * Klucz w JSON synchronizacji
	 */
	private static final String SYNC_JSON = "sync";
	/**
	 * Klucz w JSON synchronizacji
	 */
	private static final String SYNC_JSON_SINCE = "since";
	/**
	 * Klucz w JSON synchronizacji
	 */
	private static final String SYNC_JSON_UNTIL = "until";
	/**
	 * Klucz w JSON synchronizacji
	 */
	private static final String SYNC_JSON_UPDATE = "update";
	/**
	 * Klucz w JSON synchronizacji
	 */
	private static final String SYNC_JSON_DELETE = "delete";
	/** Dao operacji na danych */
	private static final DbSettingsDao dbSettingsDao = new DbSettingsDao();
	/** Dao operacji na danych */
	private static final BudgetDao budgetDao = new BudgetDao();
	/** Dao operacji na danych */
	private static final TagDao tagDao = new TagDao();
	/** Dao operacji na danych */
	private static final CashFlowDao cashFlowDao = new CashFlowDao(tagDao);
	/** Dao operacji na danych */
	private static final GroupDao groupDao = new GroupDao();
	/** Dao operacji na danych */
	private static final GroupBudgetDao groupBudgetDao = new GroupBudgetDao();
	/** Dao operacji na danych */
	private static final PeriodBudgetDao periodBudgetDao = new PeriodBudgetDao();
	/** Dao operacji na danych */
	private static final SettingsDao settingsDao = new SettingsDao();
	/** Dao operacji na danych */
	private static final SystemSettingsDao systemSettingsDao = new SystemSettingsDao();

	/** Odwołanie do obiektu zarządzającego bazą danych */
	private DbHelper dbHelper;
	/** Odwołanie do słuchacza zdarzeń synchronizacyjnych */
	private OnSyncListener mListener;

	/** Instancja kontekstu, niezbędna do obsługi bazy danych */
	private Context context;

	/**
	 * Ctor.
	 * 
	 * @param context
	 *            Kontekst
	 * @throws Exception
	 *             Wyjątki
	 */
	public SyncManager(Context context) throws Exception {
		this.context = context;
		dbHelper = DbHelper.getDbHelper(context);

	}

	/**
	 * Czy synchronizacja jest konieczna.
	 * 
	 * @return Jeżeli potrzebna to true, jeżeli nie to false
	 */
	public boolean isSyncNeeded() {
		// True when at least one row still needs to go to the server, as counted by the
		// update-count query.
		return getNotSyncedItemsCount() > 0;
	}

	public int getNotSyncedItemsCount() {
		int count = 0;
		String query = SqlQueryUtils.getItemsNeedingUpdateCountQuery();
		// A null cursor or an empty result both give 0.
		Cursor cursor = dbHelper.getDb().rawQuery(query, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			} else {
				count = 0;
			}
			cursor.close();
		}
		return count;
	}

	private boolean startSync() {
		User user = UserPrefsDao.getUser(context);
		UserToken userToken = UserPrefsDao.getUserToken(context);
		// A valid token leads straight to a sync that may retry once through a fresh login.
		// Without a token, stored credentials lead to a login and one sync with no retry.
		// Otherwise the result is failure with no network call.
		return userToken.isValid() ? onUserIsLoggedIn(user, true) : user.areCredentialsValid() ? onUserIsNotLoggedInButCanBe(user) : onUserCannotBeLoggedIn();
	}

	/**
	 * retryIfLoginFailed stops recursion: onUserIsNotLoggedInButCanBe calls back here with false,
	 * so at most two sync attempts and one login happen. Any exception in tryToSync is treated as
	 * a possible login failure, not only an auth error.
	 */
	private boolean onUserIsLoggedIn(User user, boolean retryIfLoginFailed) {
		boolean syncResult = tryToSync();
		if (!syncResult) {
			return retryIfLoginFailed ? onUserIsNotLoggedInButCanBe(user) : onUserCannotBeLoggedIn();
		}
		return onSyncSuccess();
	}

	private boolean onUserIsNotLoggedInButCanBe(User user) {
		Result<UserToken> loginResult = UserTokenDao.login(context, user);
		return loginResult.isOk() ? onUserIsLoggedIn(user, false) : onUserCannotBeLoggedIn();
	}

	private boolean onUserCannotBeLoggedIn() {
		return onSyncFailed();
	}

	private boolean onSyncSuccess() {
		return true;
	}

	private boolean onSyncFailed() {
		return false;
	}

	/**
	 * The currency and language caches are cleared only after a successful sync, since the
	 * downloaded settings may have changed them.
	 */
	private boolean tryToSync() {
		try {
			sendAndSarseResponseFromServer();
			CurrencyUtils.clearCurrencyString();
			LangUtils.clearLangString();
			return true;
		} catch (Exception e) {
			//noinspection CallToPrintStackTrace
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sequence: collect changed and deleted rows, mark them as in progress while building the
	 * JSON, send, then apply the server answer in one transaction. The marking happens outside the
	 * transaction and before the request, so it stays even if the request fails.
	 */
	public void sendAndSarseResponseFromServer() throws Exception {
		// synchronizowane obiekty
		ArrayList<Budget> updatedBudgetList = budgetDao.getObjectsFromDb(dbHelper, BudgetDao.GET_UPDATED_ITEMS);
		ArrayList<CashFlow> updatedCashFlowList = cashFlowDao.getObjectsFromDb(dbHelper, CashFlowDao.GET_UPDATED_ITEMS);
		ArrayList<Group> updatedGroupList = groupDao.getObjectsFromDb(dbHelper, GroupDao.GET_UPDATED_ITEMS);
		ArrayList<GroupBudget> updatedGroupBudgetList = groupBudgetDao.getObjectsFromDb(dbHelper, GroupBudgetDao.GET_UPDATED_ITEMS);
		ArrayList<PeriodBudget> updatedPeriodBudgetList = periodBudgetDao.getObjectsFromDb(dbHelper, PeriodBudgetDao.GET_UPDATED_ITEMS);
		ArrayList<Setting> updatedSettingsList = settingsDao.getFromDbIfUpdated(dbHelper);
		ArrayList<Tag> updatedTagsList = tagDao.getObjectsFromDb(dbHelper, TagDao.GET_UPDATED_ITEMS);
		// tylko te zmienne które synchronizujemy do usunięcia
		ArrayList<Budget> deletedBudgetList = budgetDao.getObjectsFromDb(dbHelper, BudgetDao.GET_DELETED_ITEMS);
		ArrayList<CashFlow> deletedCashFlowList = cashFlowDao.getObjectsFromDb(dbHelper, CashFlowDao.GET_DELETED_ITEMS);
		ArrayList<Group> deletedGroupList = groupDao.getObjectsFromDb(dbHelper, GroupDao.GET_DELETED_ITEMS);
		ArrayList<GroupBudget> deletedGroupBudgetList = groupBudgetDao.getObjectsFromDb(dbHelper, GroupBudgetDao.GET_DELETED_ITEMS);
		ArrayList<PeriodBudget> deletedPeriodBudgetList = periodBudgetDao.getObjectsFromDb(dbHelper, PeriodBudgetDao.GET_DELETED_ITEMS);
		ArrayList<Tag> deletedTagsList = tagDao.getObjectsFromDb(dbHelper, TagDao.GET_DELETED_ITEMS);

		/* OBIEKTY DO AKTUALIZACJI */
		JSONObject updatedJsonObject = new JSONObject();
		// Each prepare call marks every item as in progress as it serializes it. Settings use a
		// single JSON object instead of an array, and they have no delete list.
		prepareJsonArrayToSyncUpdate(dbHelper, budgetDao, updatedBudgetList, updatedJsonObject);
		prepareJsonArrayToSyncUpdate(dbHelper, cashFlowDao, updatedCashFlowList, updatedJsonObject);
		prepareJsonArrayToSyncUpdate(dbHelper, groupDao, updatedGroupList, updatedJsonObject);
		prepareJsonArrayToSyncUpdate(dbHelper, groupBudgetDao, updatedGroupBudgetList, updatedJsonObject);
		prepareJsonArrayToSyncUpdate(dbHelper, periodBudgetDao, updatedPeriodBudgetList, updatedJsonObject);
		prepareJsonObjectToSyncUpdate(dbHelper, settingsDao, updatedSettingsList, updatedJsonObject);
		prepareJsonArrayToSyncUpdate(dbHelper, tagDao, updatedTagsList, updatedJsonObject);

		/* OBIEKTY DO USUNIĘCIA */
		JSONObject deletedJsonObject = new JSONObject();
		prepareJsonArrayToSyncDelete(dbHelper, budgetDao, deletedBudgetList, deletedJsonObject);
		prepareJsonArrayToSyncDelete(dbHelper, cashFlowDao, deletedCashFlowList, deletedJsonObject);
		prepareJsonArrayToSyncDelete(dbHelper, groupDao, deletedGroupList, deletedJsonObject);
		prepareJsonArrayToSyncDelete(dbHelper, groupBudgetDao, deletedGroupBudgetList, deletedJsonObject);
		prepareJsonArrayToSyncDelete(dbHelper, periodBudgetDao, deletedPeriodBudgetList, deletedJsonObject);
		prepareJsonArrayToSyncDelete(dbHelper, tagDao, deletedTagsList, deletedJsonObject);

		/* PACZKA Z BAZY */
		JSONObject syncJsonObject = new JSONObject();
		Setting lastSyncSetting = dbSettingsDao.getSettingFromDb(dbHelper, DbSettingsDao.LAST_SYNC_DATE);
		// With no earlier sync the "since" value is sent as an empty string rather than left out
		// of the JSON.
		syncJsonObject.put(SYNC_JSON_SINCE, lastSyncSetting != null ? lastSyncSetting.getValue() : "");
		syncJsonObject.put(SYNC_JSON_UPDATE, updatedJsonObject);
		syncJsonObject.put(SYNC_JSON_DELETE, deletedJsonObject);

		/* KOPERTA */
		List<MyNameValuePair> pairs = new ArrayList<MyNameValuePair>();
		JSONObject syncWrapperJsonObject = new JSONObject();
		// The body is {"sync":{"since":…,"update":{…},"delete":{…}}}, sent as a single form field
		// also named "sync".
		syncWrapperJsonObject.put(SYNC_JSON, syncJsonObject);
		pairs.add(new MyNameValuePair(SYNC_JSON, syncWrapperJsonObject
				.toString()));

		/* WYSŁANIE I ODBIERANIE */
		ResultDao<JSONObject> resultDao = new ResultDao<JSONObject>() {

			@Override
			public JSONObject parseData(JSONObject dataJson)
					throws JSONException {
				return dataJson;
			}

		};
		Result<JSONObject> result = resultDao.getResult(
				context,
				"https://budget-sync.example/api/v1/?action=sync",
				pairs,
				true);
		// A result that is not ok becomes an exception carrying the result code, so tryToSync
		// reports failure and no local state is committed.
		if (!result.isOk()) {
			throw new Exception(result.getCode());
		}
		JSONObject resultJsonObject = result.getResponse();

		/* ZAPIS WYNIKU SYNCHRONIZACJI W BAZIE */
		SQLiteDatabase db = dbHelper.getDb();
		// Everything from here on runs in one transaction: if any step throws (a JSON key missing,
		// an unparsable month start day), endTransaction rolls back every local change made here,
		// and last_sync_date keeps its old value, so the next sync resends from the same point.
		db.beginTransaction();
		try {

			/* OZNACZENIE ZAKOŃCZONEJ SYNCHRONIZACJI */
			processSyncFinishedUpdate(dbHelper, budgetDao, updatedBudgetList);
			processSyncFinishedUpdate(dbHelper, cashFlowDao, updatedCashFlowList);
			processSyncFinishedUpdate(dbHelper, groupDao, updatedGroupList);
			processSyncFinishedUpdate(dbHelper, groupBudgetDao, updatedGroupBudgetList);
			processSyncFinishedUpdate(dbHelper, periodBudgetDao, updatedPeriodBudgetList);
			processSyncFinishedUpdate(dbHelper, settingsDao, updatedSettingsList);
			processSyncFinishedUpdate(dbHelper, tagDao, updatedTagsList);
			processSyncFinishedDelete(dbHelper, budgetDao, deletedBudgetList);
			processSyncFinishedDelete(dbHelper, cashFlowDao, deletedCashFlowList);
			processSyncFinishedDelete(dbHelper, groupDao, deletedGroupList);
			processSyncFinishedDelete(dbHelper, groupBudgetDao, deletedGroupBudgetList);
			processSyncFinishedDelete(dbHelper, periodBudgetDao, deletedPeriodBudgetList);
			processSyncFinishedDelete(dbHelper, tagDao, deletedTagsList);

			/* OPERACJE NA PACZCE Z SERWERA */
			JSONObject updatedJsonObjectSynced = resultJsonObject.getJSONObject(SYNC_JSON_UPDATE);
			JSONObject deletedJsonObjectSynced = resultJsonObject.getJSONObject(SYNC_JSON_DELETE);
			syncProcessDownloadedUpdatedItems(dbHelper, budgetDao, updatedJsonObjectSynced);
			syncProcessDownloadedUpdatedItems(dbHelper, cashFlowDao, updatedJsonObjectSynced);
			syncProcessDownloadedUpdatedItems(dbHelper, groupDao, updatedJsonObjectSynced);
			syncProcessDownloadedUpdatedItems(dbHelper, groupBudgetDao, updatedJsonObjectSynced);
			syncProcessDownloadedUpdatedItems(dbHelper, periodBudgetDao, updatedJsonObjectSynced);
			syncProcessDownloadedUpdatedItems(dbHelper, settingsDao, updatedJsonObjectSynced);
			// This reads the value back from the database right after the settings download, so it
			// also picks up a value saved locally but not sent by the server. Integer.parseInt
			// throws on null or on text that is not a number, and that rolls back the sync.
			int newMonthStart =
				Integer.parseInt(
						settingsDao.getSettingValueFromDb(
								dbHelper,
								SettingsDao.MONTH_START_DAY));
			// System settings are applied after the user settings and after the month start has
			// been read. Moving this line above the read of month_start_day
			// changes nothing for that value only if system settings never write that key.
			syncProcessDownloadedUpdatedItems(dbHelper, systemSettingsDao, updatedJsonObjectSynced);
			syncProcessDownloadedUpdatedItems(dbHelper, tagDao, updatedJsonObjectSynced);
			// usunięte
			syncProcessDownloadedDeletedItems(dbHelper, budgetDao, deletedJsonObjectSynced);
			syncProcessDownloadedDeletedItems(dbHelper, cashFlowDao, deletedJsonObjectSynced);
			syncProcessDownloadedDeletedItems(dbHelper, groupDao, deletedJsonObjectSynced);
			syncProcessDownloadedDeletedItems(dbHelper, groupBudgetDao, deletedJsonObjectSynced);
			syncProcessDownloadedDeletedItems(dbHelper, periodBudgetDao, deletedJsonObjectSynced);
			syncProcessDownloadedDeletedItems(dbHelper, tagDao, deletedJsonObjectSynced);
			// last_sync_date
			lastSyncSetting = dbSettingsDao.createNewSetting(
			                DbSettingsDao.LAST_SYNC_DATE,
			                JsonUtils.getString(resultJsonObject, SYNC_JSON_UNTIL));
			dbSettingsDao.insertOrUpdateByGUID(dbHelper, lastSyncSetting);

			/* OPERACJE CAŁKOWICIE ZAKOŃCZONE */
			db.setTransactionSuccessful();
			// the preference follows only a committed month start
			UserPrefsDao.setMonthStart(context, newMonthStart);
		} catch (Exception exception) {
			throw exception;
		} finally {
			db.endTransaction();
		}

	}

	public void parseResponseFromServer(JSONObject resultJsonObject) throws JSONException {

	}

	/**
	 * Uruchamia synchronizację bez dialogu, jeżeli jeszcze nigdy jej nie
	 * wykonano; w przeciwnym razie od razu powiadamia słuchacza o sukcesie.
	 */
	public void startSyncAsyncWithoutDialogIfNoData() {
		try {
			// pobranie daty ostatniej synchronizacji
			Setting lastSyncSetting = dbSettingsDao.getSettingFromDb(dbHelper, DbSettingsDao.LAST_SYNC_DATE);
			// brak daty synchronizacji - synchronizujemy; w przeciwnym razie tylko powiadomienie o sukcesie
			if (lastSyncSetting == null || TextUtils.isEmpty(lastSyncSetting.getValue())) {
				startSyncAsync(false, true);
			} else {
				if (mListener != null) {
					notifySyncSuccessInUIThread();
				}
			}
		} catch (Exception e) {
			//noinspection CallToPrintStackTrace
			e.printStackTrace();
			notifySyncFailedInUIThread();
		}
	}

	public void startSyncAsync(boolean useAppAnyway) {
		startSyncAsync(useAppAnyway, false);
	}

	/**
	 * Rozpoczęcie synchronizacji asynchronicznej.
	 * 
	 * @param hideProgress
	 *            Czy ukrywać progressa (biały dymek z kółkiem)
	 */
	public void startSyncAsync(boolean useAppAnyway, boolean hideProgress) {
		// Without a network the sync is not started. The listener learns of the failure only after
		// the user dismisses the dialog.
		if (Dao.isConnectedToNetwork(context)) {
			new SyncTask(context, hideProgress).execute();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.sync_manager_sync_fail_internet_title);
			builder.setMessage(useAppAnyway ?
					R.string.sync_manager_sync_fail_internet_text :
					R.string.sync_manager_sync_fail_internet_text2);
			builder.setPositiveButton(R.string.generic_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							notifySyncFailedInUIThread();
						}
					});
			builder.show();
		}
	}

	/**
	 * Rozpoczęcie synchronizacji bez dialogu o braku internetu.
	 *
	 * @param hideProgress
	 *            Czy ukrywać progressa
	 * @return Czy internet jest
	 */
	public boolean startSyncAsyngWithoutDialogAndReturnNetworkState(boolean hideProgress) {
		boolean isConnectedToNetwork = Dao.isConnectedToNetwork(context);
		if (isConnectedToNetwork) {
			new SyncTask(context, hideProgress).execute();
		}
		return isConnectedToNetwork;
	}

	/**
	 * Sprawdzenie, czy autosynchronizacja jest włączona, i rozpoczęcie jej.
	 *
	 * @param hideProgress
	 *            Czy ukrywać progressa
	 * @return czy autosynchronizacja włączona
	 */
	public boolean startAutoSyncAsync(boolean hideProgress) {
		boolean isAutoSyncEnabled = UserPrefsDao.isCurrentUserAutoSyncEnabled(context);
		if (isAutoSyncEnabled) {
			// Offline autosync notifies the listener of failure at once. The return value still
			// says only whether autosync is on.
			if (!startSyncAsyngWithoutDialogAndReturnNetworkState(hideProgress)) {
				if (mListener != null) {
					mListener.onSyncFailed();
				}
			}
		}
		return isAutoSyncEnabled;
	}

	/**
	 * Czy autosynchronizacja jest włączona.
	 *
	 * @param context Kontekst
	 * @return Czy autosynchronizacja jest włączona
	 */
	public static boolean isAutoSyncEnabled(Context context) {
		return UserPrefsDao.isCurrentUserAutoSyncEnabled(context);
	}

	/**
	 * Despite the name, this calls the listener on whatever thread it is called from.
	 */
	private void notifySyncSuccessInUIThread() {
		if (mListener != null) {
			mListener.onSyncSuccess();
		}
	}

	private void notifySyncFailedInUIThread() {
		if (mListener != null) {
			mListener.onSyncFailed();
		}
	}

	/**
	 * Ustawienie słuchacza.
	 * 
	 * @param lis
	 *            Słuchacz
	 */
	public void setOnSyncListener(OnSyncListener lis) {
		mListener = lis;
	}

	/* SYNCHRONIZACJA UNIWERSALNA */
	/**
	 * Przetworzenie items do synchronizacji.
	 * 
	 * @param <D>
	 *            Dao, będące potomkiem {@link GlobalEntityDao}
	 * @param <T>
	 *            Item, dziedziczący po {@link GlobalEntity}
	 * @param dbHelper
	 *            Obiekt zarządzający bazą danych
	 * @param itemsDao
	 *            Dao obiektów
	 * @param items
	 *            Zmienne
	 * @param parentJsonObject
	 *            Obiekt rodzica
	 * @throws JSONException
	 *             Wyjątki
	 */
	private <D extends GlobalEntityDao<T>, T extends GlobalEntity> void prepareJsonArrayToSyncUpdate(DbHelper dbHelper, D itemsDao,
			ArrayList<T> items,
			JSONObject parentJsonObject) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (T item : items) {
			itemsDao.syncMarkedAsInProgress(dbHelper, item, GlobalEntityDao.SyncStatus.UPDATED);
			jsonArray.put(itemsDao.getJSONObject(item));
		}
		parentJsonObject.put(itemsDao.getJsonObjectName(), jsonArray);
	}

	/**
	 * Przetworzenie items do synchronizacji.
	 * 
	 * @param <D>
	 *            Dao, będące potomkiem {@link BaseSettingsDao}
	 * @param dbHelper
	 *            Obiekt zarządzający bazą danych
	 * @param itemsDao
	 *            Dao obiektów
	 * @param items
	 *            Zmienne
	 * @param parentJsonObject
	 *            Obiekt rodzica
	 * @throws JSONException
	 *             Wyjątki
	 */
	private <D extends BaseSettingsDao> void prepareJsonObjectToSyncUpdate(DbHelper dbHelper, D itemsDao,
			ArrayList<Setting> items,
			JSONObject parentJsonObject) throws JSONException {
		itemsDao.syncMarkedAsInProgress(dbHelper, items);
		parentJsonObject.put(itemsDao.getJsonObjectName(), itemsDao.getJSONObject(items));
	}

	/**
	 * Przetworzenie items do synchronizacji.
	 * 
	 * @param <D>
	 *            Dao, będące potomkiem {@link GlobalEntityDao}
	 * @param <T>
	 *            Item, dziedziczący po {@link GlobalEntity}
	 * @param dbHelper
	 *            Obiekt zarządzający bazą danych
	 * @param itemsDao
	 *            Dao obiektów
	 * @param items
	 *            Zmienne
	 * @param parentJsonObject
	 *            Obiekt rodzica
	 * @throws JSONException
	 *             Wyjątki
	 */
	private <D extends GlobalEntityDao<T>, T extends GlobalEntity> void prepareJsonArrayToSyncDelete(DbHelper dbHelper, D itemsDao,
			ArrayList<T> items,
			JSONObject parentJsonObject) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (T item : items) {
			// Deletions are sent as a bare GUID list, not as full objects.
			itemsDao.syncMarkedAsInProgress(dbHelper, item, GlobalEntityDao.SyncStatus.DELETED);
			jsonArray.put(item.getGUID());
		}
		parentJsonObject.put(itemsDao.getJsonObjectName(), jsonArray);
	}

	/**
	 * Przetworzenie items do synchronizacji.
	 * 
	 * @param <D>
	 *            Dao, będące potomkiem {@link GlobalEntityDao}
	 * @param <T>
	 *            Item, dziedziczący po {@link GlobalEntity}
	 * @param dbHelper
	 *            Obiekt zarządzający bazą danych
	 * @param itemsDao
	 *            Dao obiektów
	 * @param items
	 *            Zmienne
	 */
	public <D extends GlobalEntityDao<T>, T extends GlobalEntity> void processSyncFinishedUpdate(DbHelper dbHelper, D itemsDao,
			ArrayList<T> items) {
		for (T item : items) {
			itemsDao.syncFinishedUpdate(dbHelper, item);
		}
	}

	/**
	 * Przetworzenie items do synchronizacji.
	 * 
	 * @param <D>
	 *            Dao, będące potomkiem {@link BaseSettingsDao}
	 * @param dbHelper
	 *            Obiekt zarządzający bazą danych
	 * @param itemsDao
	 *            Dao obiektów
	 * @param items
	 *            Zmienne
	 */
	public <D extends BaseSettingsDao> void processSyncFinishedUpdate(DbHelper dbHelper, D itemsDao,
			ArrayList<Setting> items) {
		itemsDao.syncFinishedUpdate(dbHelper, items);
	}

	/**
	 * Przetworzenie items do synchronizacji.
	 * 
	 * @param <D>
	 *            Dao, będące potomkiem {@link GlobalEntityDao}
	 * @param <T>
	 *            Item, dziedziczący po {@link GlobalEntity}
	 * @param dbHelper
	 *            Obiekt zarządzający bazą danych
	 * @param itemsDao
	 *            Dao obiektów
	 * @param items
	 *            Zmienne
	 */
	public <D extends GlobalEntityDao<T>, T extends GlobalEntity> void processSyncFinishedDelete(DbHelper dbHelper, D itemsDao,
			ArrayList<T> items) {
		for (T item : items) {
			itemsDao.syncFinishedDelete(dbHelper, item);
		}
	}

	/**
	 * Przetworzyć items do synchronizacji.
	 * 
	 * @param <D>
	 *            Dao, będące potomkiem {@link GlobalEntityDao}
	 * @param <T>
	 *            Item, dziedziczący po {@link GlobalEntity}
	 * @param dbHelper
	 *            Obiekt zarządzający bazą danych
	 * @param itemsDao
	 *            Dao obiektów
	 * @param parentJsonObject
	 *            Obiekt rodzica
	 * @throws JSONException
	 *             Wyjątki
	 */
	public <D extends GlobalEntityDao<T>, T extends GlobalEntity> void syncProcessDownloadedUpdatedItems(DbHelper dbHelper, D itemsDao,
			JSONObject parentJsonObject)
			throws JSONException {
		// A missing key or an empty array for a type means no change for that type.
		if (parentJsonObject.has(itemsDao.getJsonObjectName())) {
			JSONArray jsonArray = parentJsonObject.getJSONArray(itemsDao.getJsonObjectName());
			if (jsonArray != null) {
				int count = jsonArray.length();
				for (int i = 0; i < count; i++) {
					T item = itemsDao.createItem();
					itemsDao.fromJSON(jsonArray.getJSONObject(i), item);
					itemsDao.syncFinishedDownloaded(dbHelper, item);
				}
			}
		}
	}

	/**
	 * Przetworzyć items do synchronizacji.
	 * 
	 * @param <D>
	 *            Dao, będące potomkiem {@link BaseSettingsDao}
	 * @param dbHelper
	 *            Obiekt zarządzający bazą danych
	 * @param itemsDao
	 *            Dao obiektów
	 * @param parentJsonObject
	 *            Obiekt rodzica
	 * @throws JSONException
	 *             Wyjątki
	 */
	public <D extends BaseSettingsDao> void syncProcessDownloadedUpdatedItems(DbHelper dbHelper, D itemsDao,
			JSONObject parentJsonObject)
			throws JSONException {
		if (parentJsonObject.has(itemsDao.getJsonObjectName())) {
			JSONObject jsonObject = parentJsonObject.getJSONObject(itemsDao.getJsonObjectName());
			if (jsonObject != null) {
				ArrayList<Setting> items = itemsDao.createItem();
				itemsDao.fromJSON(jsonObject, items);
				itemsDao.syncFinishedDownloaded(dbHelper, items);
			}
		}
	}

	/**
	 * Przetworzenie items do synchronizacji.
	 * 
	 * @param <D>
	 *            Dao, będące potomkiem {@link GlobalEntityDao}
	 * @param <T>
	 *            Item, dziedziczący po {@link GlobalEntity}
	 * @param dbHelper
	 *            Obiekt zarządzający bazą danych
	 * @param itemsDao
	 *            Dao obiektów
	 * @param parentJsonObject
	 *            Obiekt rodzica
	 * @throws JSONException
	 *             Wyjątki
	 */
	public <D extends GlobalEntityDao<T>, T extends GlobalEntity> void syncProcessDownloadedDeletedItems(DbHelper dbHelper, D itemsDao,
			JSONObject parentJsonObject)
			throws JSONException {
		if (parentJsonObject.has(itemsDao.getJsonObjectName())) {
			JSONArray jsonArray = parentJsonObject.getJSONArray(itemsDao.getJsonObjectName());
			if (jsonArray != null) {
				int count = jsonArray.length();
				for (int i = 0; i < count; i++) {
					// GUIDs the device does not know are skipped. Known items are removed using
					// the same path as locally deleted items that the server confirmed.
					T item = itemsDao.getByGUID(dbHelper, jsonArray.getString(i));
					if (item != null) {
						itemsDao.syncFinishedDelete(dbHelper, item);
					}
				}
			}
		}
	}
	/* END OF SYNCHRONIZACJA UNIWERSALNA */

}
