/*
 * Runs as a background IntentService that loads a playlist file, expands the loaded playlist with
 * string arrays from app resources, and saves it back to a file, handling one queued intent at a
 * time on its worker thread. A successful load or expansion replaces a static shared Playlist.
 * Progress is kept both in a volatile field and under the key STATUS in private SharedPreferences,
 * so other components can poll it through readStatus and the isLoading-style helpers. Each outcome
 * goes out as a local broadcast (loaded, not loaded, expanded, saved or error), and a CANCEL
 * intent is acted on in onStartCommand before it reaches the queue. EXPAND only works after a LOAD
 * has filled the shared playlist.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio220209_PlaylistManager extends IntentService {

    // Сервис, который загружает, экспандирует и сохраняет единственный общий экземпляр плейлиста.


    private static Playlist sharedPlaylist = null; // Единственный разделяемый экземпляр плейлиста


    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read or cancel the current expander
     * and loader.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread; the worker checks it after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager localBroadcaster;

    public Audio220209_PlaylistManager() {
        super("Audio220209_PlaylistManager");
    }

    public static String getActionPrefix() {
        // Every action string used below starts with this prefix.
        return "com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.";
    }

    /**
     * Возвращает единственный общий экземпляр плейлиста.
     * @return Playlist
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        Audio220209_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Создаёт и возвращает Intent для загрузки плейлиста сервисом без ограничения возраста файла.
     *
     * @param context Контекст
     * @param filename Имя файла плейлиста
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.action.LOAD", null,
        context, Audio220209_PlaylistManager.class);
        i.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted,
        // unlike a LOAD intent without this extra, which gets the 24-hour default.
        i.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Читает статус в SharedPreferences
     * @param context Контекст
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS",
            PlaylistStatus.UNKNOWN.name());
            // setStatus only ever stores status.name(), so the value round-trips; a string that is
            // not an enum constant name would make valueOf throw IllegalArgumentException.
            ret = PlaylistStatus.valueOf(statusString);
        }
        return ret;
    }

    /**
     * Возвращает true, если этот сервис в процессе загрузки или экспандирования плейлиста
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Возвращает true, если этот сервис в процессе экспандирования плейлиста
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Возвращает true, если этот сервис в процессе записи или экспандирования плейлиста
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Получаем экземпляр менеджера локального вещания.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }
    /**
     * Отменяет незавершённые операции при уничтожении сервиса
     */
    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when the status is not SAVING, so a save in progress
        // is left to finish; the state is set directly on the loader field rather than through a
        // method.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading()
                || playlistLoader.isSaving())) {
            // Отменяем незавершённую работу с файлом, если сейчас не идёт сохранение.
            playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Pending expansions are cancelled as well as running ones.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            // Также отменяем незавершённое экспандирование.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Обрабатывает Intent для выполнения запросов на загрузку плейлиста, экспандирование и запись.
     *
     * @param intent Intent для обработки
     */
    @Override
    protected void onHandleIntent(Intent intent) {
            // Проверяем, не пустой ли Intent.
            if (intent != null) {
            final String action = intent.getAction();
            if ("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any work, so isLoading reports true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME");
                // Получаем "возрастное ограничение" из намерения, если оно есть, либо берём по умолчанию
                long validMilliseconds = intent.getLongExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // For a null filename the error broadcast carries no FILENAME extra;
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Загружаем плейлист с учётом максимального возраста файла.
                Playlist list = loadPlaylist(filename, validMilliseconds);
                // Any of three cancel signals wins over the loaded result, so a playlist read
                // before CANCEL arrived is discarded without being shared.
                if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Загрузка была отменена.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (list != null) {
                    if (list != null) {
                        // Сообщаем о загруженном плейлисте.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is replaced before the broadcast is sent, so a
                        // receiver that calls getSharedPlaylist sees the new list.
                        sharedPlaylist = list;
                        broadcast.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.PLAYLIST_ID", list.playlistId);
                        localBroadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Плейлист не загружен.

                     Intent broadcast = new Intent();
                     broadcast.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // Status here is whatever loadPlaylist left behind: STALE, NOT_FOUND or
                     // ERROR_LOADING.
                     broadcast.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS", status.name());
                     broadcast.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
                     localBroadcaster.sendBroadcast(broadcast);
                }

            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.action.EXPAND".equals(action)) {
                // The status is set before the shared playlist is checked, so even the no-playlist
                // error path first passes through EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Экспандировать можно только уже загруженный общий плейлист
                Playlist list = sharedPlaylist;

                if (list != null) {
                    String id = list.playlistId;
                    // Идентификаторы ресурсов с данными для экспандирования.
                    int domainsResId = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID", 0);
                    int namesResId = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int artistsResId = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string check; with the flag set,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) &&
                            intent.getBooleanExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));

                    Playlist expandedPlaylist = null;
                    // Проверяем запрос отмены перед началом экспандирования.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.playlistId);
                        return;
                    } else if (list != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts with the list's id and name, then copies the
                            // remaining metadata from the list so the built playlist keeps it.
                            playlistExpander = new Playlist.PlaylistExpander(list.playlistId, list.name);
                            if (playlistExpander != null) {
                                // Получаем массивы данных из ресурсов
                                String[] files = res.getStringArray(domainsResId);
                                String[] names = res.getStringArray(namesResId);
                                String[] artists = res.getStringArray(artistsResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                playlistExpander.description = list.description;
                                playlistExpander.comment = list.comment;
                                playlistExpander.author = list.author;
                                playlistExpander.version = list.version;
                                // expand fills in the tracks from the four parallel arrays, and
                                // build produces a new Playlist; the original list is left as it
                                // was.
                                expandedPlaylist = playlistExpander.expand(files, names, artists, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked before the result is used, so a cancelled expansion never replaces
                    // the shared playlist, even if build returned a list.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the list from before expansion; the shared
                        // reference is only switched to the expanded list afterwards.
                        AudioService.onPlaylistExpanded(list);
                        // Сообщаем об успешном экспандировании
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            sharedPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                        // Saving follows the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No playlist has been loaded yet, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null shared playlist or a missing filename
                // ends in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                Playlist list = sharedPlaylist;
                String filename = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME");
                savePlaylist(list, filename);
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.action.CANCEL".equals(action)) {
                // Отмена обрабатывается в onStartCommand
            }
        }
    }

    /**
     * Обрабатывает запрос отмены сразу, не дожидаясь очереди Intent
     *
     * @param intent Intent для обработки
     * @param startID идентификатор запуска
     * @param flag флаги запуска
     * @return код завершения
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int startID) {
        // This runs on the main thread for every start request, before IntentService queues the
        // intent, so a CANCEL can interrupt work the worker is doing right now. The parameter
        // names are in the opposite order to the platform's, but the values are passed to super by
        // position, so super gets them correctly.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.action.CANCEL".equals(action)) {
                // Прерываем текущую работу с файлом и экспандирование и останавливаем сервис.
                this.cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy; the CANCEL intent itself is
                // still passed to super below and reaches onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flag, startID);
    }

    // Отправляет локальное сообщение об ошибке с текущим статусом
    private void broadcastError(String filename, String id) {
        // The STATUS extra holds the cause, for example ERROR_LOADING or CANCELLED_EXPANDING, so
        // setStatus must be called before this method.
        Intent broadcastError = new Intent();
        broadcastError.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastError.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastError.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        localBroadcaster.sendBroadcast(broadcastError);
    }

    /**
     * Сохраняет плейлист в файл
     *
     * @param list Плейлист для сохранения
     * @param filename Имя файла плейлиста
     */
    private void savePlaylist(Playlist list, String filename) {
        // A null list, or a filename that is null or empty, skips the save and falls through to
        // the error path below.
        if (list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field so that CANCEL and onDestroy act on this save.
            playlistLoader = new Playlist.PlaylistLoader(list);
            if (playlistLoader != null) {
                try {
                    // Пытаемся сохранить плейлист в файл с указанным именем
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Локально сообщаем об успешном сохранении
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(broadcast);
                    // Returning here keeps a successful save from reaching the error status below.
                    return;
                } catch (IOException e) {
                    // After an IOException control falls through to the ERROR_SAVING path, so
                    // callers always get either PLAYLIST_SAVED or an error broadcast.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    /**
     * Пытаемся прочитать плейлист из файла и возвращаем его.
     *
     * @param filename Полный путь и имя файла
     * @param maxValidMilliseconds Максимальный возраст файла в миллисекундах; 0 - без ограничения
     * @return Playlist
     */

    private Playlist loadPlaylist(String filename, long maxValidMilliseconds) {
        // A new loader is made for each load and stored in the field so that a CANCEL can mark it
        // cancelled while open or readPlaylist is running.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist ret = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before opening the file, so the age also covers the time spent
                // in open.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // The status set here is the only trace of the failure; onHandleIntent then
                // reports either a cancelled load or PLAYLIST_NOT_LOADED.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Возвращаем null, если чтение отменено или не удалось.
                    setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                long fileLastModified = playlistLoader.fileTimestamp;
                long age = now - fileLastModified;
                // Example: with the 86400000 ms default and a file modified 90000000 ms ago, age
                // is greater than the limit, so STALE is set and null is returned without reading.
                // A negative age (timestamp after now) is also stale, and a limit of 0 skips the
                // check entirely.
                if (maxValidMilliseconds > 0L && (age < 0L || age > maxValidMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService is notified here, before onHandleIntent checks for cancellation, so
                // it can receive a playlist that is then not shared.
                ret = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(ret);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }
    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preferences, so broadcastError reports the new status
        // even if the preferences cannot be written.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously on the calling thread, so readStatus on another
                // thread sees the new value once this returns; its boolean result is ignored.
                prefsEditor.commit();
            }
        }
    }
}
