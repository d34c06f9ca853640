package pl.pelberel.pistacje;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Managing instance used to download and cache companies logos.
 */
public class CompaniesLogoManager {

    /**
     * Interface used to build callbacks, which are fired, when logo downloading is finished
     */
    public interface DownloadFinishedRunnable {
        void run(Drawable logo);
    }
    /**
     * Interface used to register callback, which is fired, when cluster marker is redrawn
     */
    public interface ClusterRenderCallback {
        void run(Cluster<Station> cluster, Marker marker);
    }

    /**
     * Internal singleton storage
     */
    private static CompaniesLogoManager ourInstance = new CompaniesLogoManager();

    /**
     * Returns instance of CompaniesLogoManager
     */
    public static CompaniesLogoManager getInstance() {
        // All fields are static, so every caller shares one cache, one queue and one render
        // callback through this instance.
        return ourInstance;
    }

    /**
     * Cache for logos
     */
    private static final Map<Integer, Drawable> mCompaniesLogos = Collections
            .synchronizedMap(new HashMap<Integer, Drawable>());
    /**
     * Map used to track waiting download callbacks
     */
    private static final Map<Integer, LinkedList<DownloadFinishedRunnable>> mRunnablesWaiting = Collections
            .synchronizedMap(new HashMap<Integer, LinkedList<DownloadFinishedRunnable>>());
    /**
     * Queue of companies whose logos should be downloaded
     */
    private static final Queue<Integer> mCompanyLogoQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set of companies whose logos are currently being downloaded
     */
    private static final Set<Integer> mCompanyLogosBeingDownloaded = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Thread-safe count of running (and non-finished) download threads
     */
    private static final AtomicInteger runningDownloadThreads = new AtomicInteger(0);

    /**
     * Clusters waiting for logos, mapped to weak references of their markers.
     */
    private static final WeakHashMap<Cluster<Station>, WeakReference<Marker>> mClustersWaitingForLogo =
            new WeakHashMap<>();
    /**
     * Handler on the main looper used to schedule cluster marker redraws.
     */
    private static final Handler mClusterRedrawHandler = new Handler(Looper.getMainLooper());
    /**
     * Cluster marker update event.
     * It reschedules itself every second while download threads are running.
     */
    private static final Runnable mClusterUpdater = new Runnable() {
        @Override
        public void run() {
            // With no callback nothing is redrawn, but the rescheduling below still runs, so the
            // flag is still reset once downloads end.
            if (mClusterRenderCallback != null) {
                try {
                    // Marker references are weak; an entry whose marker was collected, or not yet
                    // assigned, is skipped, not removed. Rendering code can add clusters while this
                    // loops, and a ConcurrentModificationException only ends this pass; the next
                    // tick tries again.
                    for (Map.Entry<Cluster<Station>, WeakReference<Marker>> entry : mClustersWaitingForLogo.entrySet()) {
                        Marker marker = entry.getValue() == null ? null : entry.getValue().get();
                        if (marker != null) {
                            mClusterRenderCallback.run(entry.getKey(), marker);
                        }
                    }
                } catch(ConcurrentModificationException e) {
                    // Ignoring CME..
                }
            }
            // Ticks once per second while any download thread is alive. After the last one ends,
            // the chain stops and the next runDownloadThreads call starts it again.
            if (runningDownloadThreads.get() > 0) {
                mClusterRedrawHandler.postDelayed(mClusterUpdater, 1000);
            } else {
                mUpdateScheduled = false;
            }
        }
    };
    /**
     * Flag, whether or not cluster updater was scheduled
     */
    private static boolean mUpdateScheduled = false;
    /**
     * Callback used to re-draw marker if it should be redrawn due to cluster-icon update
     */
    private static ClusterRenderCallback mClusterRenderCallback = null;


    private CompaniesLogoManager() {
    }

    /**
     * Get logo if it is immediately available, otherwise returns null
     * @param companyId ID of company
     * @return Logo drawable or null if logo is not available in cache
     */
    public Drawable logoForCompany(int companyId) {
        // Uses the same monitor as the check-then-put in addCompanyToQueue and the download
        // thread, so a read cannot fall between their steps.
        synchronized (mCompaniesLogos) {
            return mCompaniesLogos.get(companyId);
        }
    }

    /**
     * Tries to add logo to download queue.
     *
     * Checks, if logo cache already contains company. If it does, then returns false, to indicate, that
     * logo shouldn't be waited for.
     * @param companyId Id of company, which should be added to download queue.
     * @return true, if queued logo should be waited for, false otherwise.
     */
    public boolean addCompanyToQueue(int companyId) {
        // A company that is already downloading is reported as worth waiting for, and is not
        // queued again.
        if (!mCompanyLogosBeingDownloaded.contains(companyId)) {
            synchronized (mCompaniesLogos) {
                // A failed download stores null, so containsKey decides here, not get. A failed
                // logo is never fetched again, and callers show their placeholder.
                if (mCompaniesLogos.containsKey(companyId)) {
                    return false;
                }
                // The cache check and the enqueue share one lock, so a finished download cannot
                // slip in between them.
                mCompanyLogoQueue.add(companyId);
            }
            // Called outside the lock; it starts new threads only while fewer than two are
            // running.
            runDownloadThreads();
            return true;
        }
        return true;
    }

    /**
     * Add company to queue and register a callback, which is run when its logo is downloaded.
     * If the logo is already being downloaded, the callback is not registered.
     * @param companyId Id of company, which should be added to queue
     * @param onFinished Callback used when logo is fetched
     * @return true, if queued logo should be waited for, false otherwise.
     */
    public boolean addCompanyToQueue(int companyId, DownloadFinishedRunnable onFinished) {
        // Same queueing rules as the one-argument form, plus callback registration.
        if (!mCompanyLogosBeingDownloaded.contains(companyId)) {
            synchronized (mCompaniesLogos) {
                if (mCompaniesLogos.containsKey(companyId)) {
                    return false;
                }
                mCompanyLogoQueue.add(companyId);

                // Callbacks are grouped per company. The download thread takes the whole list and
                // runs each callback on its own thread, passing the result, which is null on
                // failure. Registered under the cache lock, so a logo cached after the check above
                // still finds this callback.
                synchronized (mRunnablesWaiting) {
                    LinkedList<DownloadFinishedRunnable> runnablesInQueue = mRunnablesWaiting.get(companyId);
                    if (runnablesInQueue == null) {
                        runnablesInQueue = new LinkedList<>();
                        mRunnablesWaiting.put(companyId, runnablesInQueue);
                        mCompanyLogoQueue.add(companyId);
                    }
                    runnablesInQueue.add(onFinished);
                }
            }

            runDownloadThreads();
            return true;
        }
        return true;
    }

    /**
     * Run download threads.
     * <p>
     * Starts {@link DownloadThread} threads until their number reaches the number of queued logos,
     * but no more than 2.
     * <p>
     * It will also schedule the cluster update event if it wasn't scheduled yet.
     */
    private static void runDownloadThreads() {
        // Start threads until there are as many as queued logos, at most 2
        for (int i = runningDownloadThreads.get(); i < Math.min(mCompanyLogoQueue.size(), 2);
             i = runningDownloadThreads.incrementAndGet()) {
            new DownloadThread().start();
        }
        // Schedule cluster update if it wasn't scheduled yet
        if(!mUpdateScheduled) {
            // Set here and cleared only by the updater, so at most one updater chain is pending.
            mUpdateScheduled = true;
            mClusterRedrawHandler.postDelayed(mClusterUpdater, 1000);
        }
    }

    /**
     * Registers station cluster, which should be redrawn while logos are being downloaded.
     * It is added only if it wasn't waited for so far.
     * @param cluster Cluster, which should be updated
     */
    public void addClusterToUpdate(Cluster<Station> cluster) {
        // Registered with no marker yet; assignMarkerForCluster fills it in once the cluster
        // marker exists. Keys are weak, so clusters no longer referenced elsewhere drop out.
        if (!mClustersWaitingForLogo.containsKey(cluster)) {
            mClustersWaitingForLogo.put(cluster, null);
        }
    }

    /**
     * Assigns marker for cluster, if the cluster is waiting for logos.
     * On this marker {@code mClusterRenderCallback} will be fired.
     * @param cluster Cluster, to which marker should be assigned
     * @param marker Marker with icon for this cluster
     */
    public void assignMarkerForCluster(Cluster<Station> cluster, Marker marker) {
        // Only clusters that earlier asked for a missing logo are tracked. The marker is held
        // weakly so a removed marker can be collected.
        if(mClustersWaitingForLogo.containsKey(cluster)) {
            mClustersWaitingForLogo.put(cluster, new WeakReference<>(marker));
        }
    }

    /**
     * Registers callback used to redraw markers of clusters waiting for logos.
     * @param renderCallback callback, which should be run
     */
    public void registerClusterRenderCallback(ClusterRenderCallback renderCallback) {
        // Only one callback is kept; a later registration replaces the earlier one. It is run from
        // the main-looper handler.
        mClusterRenderCallback = renderCallback;
    }


    /**
     * Thread used to download companies logos
     */
    private static final class DownloadThread extends Thread {
        @Override
        public void run() {
            Integer companyId;
            // Each thread drains the shared queue until it is empty. Repeated ids are filtered by
            // the two checks below.
            while((companyId = mCompanyLogoQueue.poll()) != null) {
                synchronized (mCompaniesLogos) {
                    if (mCompaniesLogos.containsKey(companyId)) {
                        continue;
                    }
                }

                // add returns false if another thread already claimed this id, so each logo is
                // fetched by one thread at a time.
                synchronized (mCompanyLogosBeingDownloaded) {
                    if(!mCompanyLogosBeingDownloaded.add(companyId)) {
                        // Another thread is already downloading this logo
                        continue;
                    }
                }

                Drawable result = null;

                final String url = "http://static.logos.example/img/companies/" + companyId;
                try {

                    URL imgUrl = new URL(url);

                    HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
                    try {
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new SearchService.InvalidResponseException("Server returned non-200 response");
                        }
                        // A non-200 status or any connection or decode error leaves result null,
                        // and that null is cached.
                        result = Drawable.createFromStream(conn.getInputStream(), imgUrl.getHost());

                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Both locks are held, in this order, so the id leaves the in-progress set and
                // enters the cache in one step.
                synchronized (mCompaniesLogos) {
                    synchronized (mCompanyLogosBeingDownloaded) {
                        mCompanyLogosBeingDownloaded.remove(companyId);
                        mCompaniesLogos.put(companyId, result);
                    }
                }
                LinkedList<DownloadFinishedRunnable> runnablesInQueue;
                // The list is removed under the lock, so a callback registered after this point
                // starts a new list. Callbacks then run outside the lock.
                synchronized (mRunnablesWaiting) {
                    runnablesInQueue = mRunnablesWaiting.get(companyId);
                    mRunnablesWaiting.remove(companyId);
                }
                if(runnablesInQueue != null) {
                    for(DownloadFinishedRunnable runnable : runnablesInQueue) {
                        runnable.run(result);
                    }
                }

            }
            // Released only after the queue is empty; the cluster updater sees this count on its
            // next tick and stops.
            runningDownloadThreads.decrementAndGet();
        }

    }

}
