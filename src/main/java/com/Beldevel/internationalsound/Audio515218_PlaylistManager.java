/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step by intent action. Each step records a PlaylistStatus in the volatile field and
 * in private SharedPreferences, so other components can poll it through the static readStatus
 * helpers. Outcomes are reported as LocalBroadcastManager broadcasts. The loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE requests read back, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is handled in onStartCommand on the main thread; it
 * sets flags that the worker checks after loading or expanding.
 */
package com.Beldevel.internationalsound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.Beldevel.internationalsound.Playlist.PlaylistExpander;
import com.Beldevel.internationalsound.Playlist.PlaylistExpander.ExpandState;
import com.Beldevel.internationalsound.Playlist.PlaylistLoader;
import com.Beldevel.internationalsound.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515218_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The field is static, so the playlist outlives this service instance and is shared with
	 * callers through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio515218_PlaylistManager() {
		super("Audio515218_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as never stale.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		final Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio515218_PlaylistManager.class);
		result.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.FILENAME", playlistFileName);
		result.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // '0' = "never stale"
		return result;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot, which is the
		// same name writeStatus uses.
		SharedPreferences pref = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		// If nothing is stored, the result stays UNKNOWN; valueOf throws if the stored string is
		// not a PlaylistStatus name.
		if (pref != null && pref.contains("STATUS"))
			result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return "com.Beldevel.internationalsound.Audio515218.PlaylistManager.";
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled unless a save is under way, since
		// savePlaylist reuses playlistLoader to do the save.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
			&& (playlistLoader.state == LoadState.PENDING || playlistLoader.state == LoadState.RUNNING))
			playlistLoader.state = LoadState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.state == ExpandState.PENDING
			|| playlistExpander.state == ExpandState.RUNNING)) playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra("com.Beldevel.internationalsound.PlaylistManager.extra.FILENAME");
			// A LOAD intent without this extra treats playlists older than one day as stale.
			final long maxAgeMillis = intent.getLongExtra("com.Beldevel.internationalsound.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (fileName != null && !"".equals(fileName))
			{
				final Playlist pl = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation is checked three ways: the service flag set by CANCEL, the loader's
				// state and the expander's state. Any one of them leads to CANCELLED_LOADING and
				// an ERROR broadcast.
				if (!cancelled)
				{
					if (playlistLoader == null || !playlistLoader.isCancelled())
					{
						if (playlistExpander == null || !playlistExpander.isCancelled())
						{
							// A null result covers not found, stale and failed loads. The
							// NOT_LOADED broadcast carries the status that loadPlaylist left, so
							// receivers can tell these apart.
							if (pl != null)
							{
								Intent broadCastIntent = new Intent();
								broadCastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast goes out,
								// so receivers can read it through getCurrentPlaylist.
								currentPlaylist = pl;
								broadCastIntent.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.FILENAME", fileName);
								broadCastIntent.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.PLAYLIST_ID", pl.playlistId);
								broadcastManager.sendBroadcast(broadCastIntent);
							}
							else
							{
								Intent broadCastIntent = new Intent();
								broadCastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
								broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadCastIntent.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.STATUS", status.name());
								broadCastIntent.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.FILENAME", fileName);
								broadcastManager.sendBroadcast(broadCastIntent);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(fileName, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept before expanding, so that error broadcasts name the playlist the
			// expansion started from.
			final String oldPlaylistId = playlist.playlistId;
			
			// Each resource id defaults to 0 and goes to getStringArray below; the four arrays
			// feed addTracks.
			final int filesId = intent.getIntExtra("com.Beldevel.internationalsound.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesId = intent.getIntExtra("com.Beldevel.internationalsound.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsId = intent.getIntExtra("com.Beldevel.internationalsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int typesId = intent.getIntExtra("com.Beldevel.internationalsound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String pathFileName = intent.getStringExtra("com.Beldevel.internationalsound.PlaylistManager.extra.FILENAME");
			// The save flag is read unless the name is empty. A null name still reads it, and
			// savePlaylist then ends in ERROR_SAVING.
			final boolean askAndSave = !"".equals(pathFileName) ?
				intent.getBooleanExtra("com.Beldevel.internationalsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
			
			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.playlistId);
				return;
			}
			else
			{
				Resources res = getResources();
				if (res != null)
				{
					playlistExpander = new PlaylistExpander(playlist.playlistId, playlist.name);
					if (playlistExpander != null)
					{
						final String[] files = res.getStringArray(filesId),
							titles = res.getStringArray(titlesId),
							descriptions = res.getStringArray(descriptionsId),
							types = res.getStringArray(typesId);
						
						// The expander takes the directory, encoding and source settings from the
						// current playlist before the tracks are added and a new playlist is
						// built.
						final PlaylistExpander expander = playlistExpander;
						expander.tempPlaylistDirectory = playlist.tempPlaylistDirectory;
						expander.playlistEncoding = playlist.playlistEncoding;
						expander.copyHttpIfAllHttp = playlist.copyHttpIfAllHttp;
						expander.specialPlaylistSource = playlist.specialPlaylistSource;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}
			
			// A CANCEL that arrived while expanding is noticed here, after build returns.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			
			// Broadcast playlist play advice.
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist before the EXPANDED broadcast is
				// sent.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				final Intent playlistBroadcastIntent = new Intent();
				playlistBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				playlistBroadcastIntent.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
				broadcastManager.sendBroadcast(playlistBroadcastIntent);
				
				// The save runs after the EXPANDED broadcast, so the status then moves to SAVING
				// and on to SAVED or ERROR_SAVING.
				if (askAndSave)
				{
					savePlaylist(expandedPlaylist, pathFileName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// SAVE uses whatever playlist is current; a null playlist or an empty file name ends
			// in ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.Beldevel.internationalsound.PlaylistManager.extra.FILENAME"));
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action))
		{
			// Do nothing, 'onStartCommand(Intent intent, int flags, int startId)' deals with this.
		}
	}
	
	/**
	 * Returns the playlist or null and leaves the reason in status: NOT_FOUND, ERROR_LOADING,
	 * STALE, or still LOADING when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) return result;
		
		try {
			// now is taken before load, so the age is measured from the time of the request.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName); // throws IOException
			if (playlistLoader.isCancelled() || playlistLoader.state == LoadState.FAILED) {} else {
				final long age = now - playlistLoader.timestamp;
				if (maxAgeMillis > 0L) // '0' = "never stale"
				{
					// Example: with the one-day default, a timestamp 25 hours old gives an age
					// above 86,400,000 ms and so STALE. A timestamp in the future gives a negative
					// age, which is STALE as well.
					if (age < 0L || age > maxAgeMillis)
					{
						setStatus(PlaylistStatus.STALE);
						return result;
					}
				}
				result = new Playlist(playlistLoader, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
		} catch(FileNotFoundException fnfx) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException iox) {
			iox.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Any path that does not reach SAVED falls through to ERROR_SAVING and an ERROR broadcast;
	 * that includes a null playlist, an empty name and an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String pathFileName) {
		if (playlist != null && pathFileName != null && !"".equals(pathFileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist); // Special 'SAVE Sequence'
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, pathFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(pathFileName);
				return;
			} catch (IOException iox) { iox.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pathFileName, null);
	}
	
	private void broadcastPlaylistSaved(final String pathFileName) {
		final Intent saveBroadcast = new Intent();
		saveBroadcast.setAction(Audio515218_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		saveBroadcast.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.FILENAME", pathFileName);
		broadcastManager.sendBroadcast(saveBroadcast);
	}
	
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(Audio515218_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name is always included, so receivers learn which step failed; the
		// file name and id are added only when known.
		errorBroadcast.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) errorBroadcast.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) errorBroadcast.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorBroadcast);
	}
	
	/**
	 * Every status change is also stored, so readStatus in other components sees it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void writeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * CANCEL is handled here because onStartCommand runs on the main thread as soon as the intent
	 * arrives. onHandleIntent would only receive it after the queued work, and there it does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = LoadState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
