package de.talnolor.framework;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import de.talnolor.android.AndroidConverter;
import de.talnolor.android.JNICallback;
import de.talnolor.kernel.Kernel;
import de.talnolor.kernel.KernelConnections;
import de.talnolor.kernel.KernelCoords;
import de.talnolor.kernel.KernelFilter;
import de.talnolor.kernel.KernelInfo;
import de.talnolor.kernel.KernelLocation;
import de.talnolor.kernel.KernelManager;
import de.talnolor.kernel.KernelPlanConfig;
import de.talnolor.kernel.KernelPool;
import de.talnolor.kernel.KernelQueryBuilder;
import de.talnolor.kernel.KernelSession;
import de.talnolor.kernel.KernelSetup;
import de.talnolor.kernel.KernelTime;
import de.talnolor.kernel.KernelVersion;
import de.talnolor.main.ConnectionOptionsScreen;
import de.talnolor.main.Location;
import de.talnolor.main.LocationResolver;
import de.talnolor.main.SearchRequest;
import de.talnolor.main.TimeOfDay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Manager class that handles for example the offline timetable.
 */
public class PlanManager {
  public static boolean initialized = false;
  private static long planbSize = -2;
  private static String planDirectory;

  private static boolean talnolorLoaded = false;
  private static KernelSession kernelSession = null;


  /**
   * Loads the libtalnolor.so if the library has not been loaded already and
   * searches for a offline timetable in the included-plan asset folder and the
   * directory specified as "OFFLINE_PLAN_DIR" in the configuration. If it finds
   * one it will be initialized.
   * 
   * @param context The parent context of the timetable
   * @return true, if a timetable was found and successfully initialized
   */
  public static synchronized boolean init(TalnolorContext context) {
    // Only the first call loads the library and the plan; later calls just push the current
    // language index to the kernel.
    if (initialized == false) {
      
      //the talnolor lib is loaded from here, talnolorLoaded
      //must be set after the talnolor lib is loaded!
      System.loadLibrary("talnolor");
      JNICallback.init(context);
      // talnolorLoaded must be set only after loadLibrary succeeds; checkUpdateFirstPart reads it to
      // decide whether plan directories may still be moved or a restart is needed.
      talnolorLoaded = true;
      
      // Assets are unpacked before a directory is selected, so the included plan can serve as the
      // fallback choice.
      copyPlansFromAssets(context);
      
      selectPlanDirectory(context);

      if (planDirectory != null && new File(planDirectory).exists()) {
        Kernel.setPlanDirectory(planDirectory);
        Kernel.setInitMode(2);
        boolean planbMode = context.getMainContext().isPlanBMode();
        if (Kernel.initialize(getLanguageIndex(), planbMode)) {
          initialized = true;
          // -1 marks an initialized plan whose planb size could not be read; it stays -1 if the
          // length lookup throws.
          planbSize = -1;
          KernelManager.init();
          
          try {
            planbSize = new File(planDirectory, "planb").length();
          } catch (Exception e) {
            // ignore
          }
        } else {
          Log.e("TalnolorCore", "Error initializing Kernel: " + Kernel.getLastError());
        }
      }
    } else {
      Kernel.setLanguage(getLanguageIndex());
    }

    return initialized;
  }

  /**
   * Find out which offline timetable is available and select this one.
   * 
   * @param context The parent context of the timetable
   */
  private static void selectPlanDirectory(TalnolorContext context) {
    // The configured offline directory takes precedence over the included plan; if neither holds a
    // plan, planDirectory is unchanged and init reports false.
    if (isPlanDirectory(getOfflinePlanDirectory(context))) {
      planDirectory = getOfflinePlanDirectory(context);
    } else if (isPlanDirectory(getIncludedPlanDirectory(context))) {
      planDirectory = getIncludedPlanDirectory(context);
    }
  }

  
  /**
   * Check, if the timetable directory exists and contains a "planb" or "pooldir" entry.
   * 
   * @param dirName the directory which has to be checked
   * @return true, if the timetable is valid
   */
  private static boolean isPlanDirectory(String dirName) {
    boolean isPlanDir = false;
    
    if (dirName != null) {
      File dir = new File(dirName);
      if (dir.isDirectory()) {
        if (new File(dir.getAbsolutePath() + File.separator + "planb").exists()) {
          isPlanDir = true;
        } else if (new File(dir.getAbsolutePath() + File.separator + "pooldir").exists()) {
          isPlanDir = true;
        }
      }
    }

    return isPlanDir;
  }

  
  /**
   * Creates the included timetable from the asset while copying the file to the hard disk.
   * 
   * @param context The parent context of the timetable
   * @return true if the included timetable could be successful created.
   */
  private static boolean copyPlansFromAssets(TalnolorContext context) {
    boolean success = false;

    String includedPlanDir = getIncludedPlanDirectory(context);
    try {
      // Copying happens only when the included-plan directory is absent; the copy is built in a
      // temporary directory and renamed once complete, so an interrupted run leaves no partial plan.
      if (new File(includedPlanDir).exists() == false) {
        // copy included-plan from assets to phone
        String tmpDir = includedPlanDir.substring(0, includedPlanDir.length() - 1) + ".tmp" + File.separator;
        deleteRecursive(new File(tmpDir));
        new File(tmpDir).mkdirs();

        copyAssetDirectory(context, "included-plan", tmpDir);
        mergeSplitFiles(tmpDir);
        if (!new File(tmpDir).renameTo(new File(includedPlanDir))) {
          throw new IOException("rename failed: " + tmpDir);
        }
      }
      success = true;
    } catch (IOException e) {
      Log.e("TalnolorCore", "copyPlansFromAssets: " + Log.getStackTraceString(e));
    }

    return success;
  }

  
  /**
   * Deploys the asset directory recursively to the hard disk.
   * 
   * @throws IOException
   */
  private static void copyAssetDirectory(TalnolorContext context, String assetDirName, String targetDirName) throws IOException {
    AssetManager assetManager = context.getContext().getAssets();

    String[] assets = assetManager.list(assetDirName);
    for (int i = 0; i < assets.length; i++) {
      String assetFileName = assetDirName + File.separator + assets[i];
      // targetDirName must end with a separator because names are appended without one;
      // getIncludedPlanDirectory and the recursive call both keep that rule.
      String targetFileName = targetDirName + assets[i];

      String[] items = assetManager.list(assetFileName);
      // An asset with no listed children is treated as a file; an empty asset directory is
      // therefore copied as an empty file.
      if (items == null || items.length <= 0) {
        new File(targetFileName).createNewFile();
        InputStream input = assetManager.open(assetFileName);
        OutputStream output = new FileOutputStream(targetFileName);

        int size;
        byte[] buffer = new byte[65535];
        while ((size = input.read(buffer)) > 0) {
          output.write(buffer, 0, size);
        }

        output.flush();
        output.close();
        input.close();
      } else {
        new File(targetFileName).mkdirs();

        if (targetFileName.endsWith(File.separator) == false) {
          targetFileName += File.separator;
        }
        copyAssetDirectory(context, assetFileName, targetFileName);
      }
    }
  }

  
  /**
   * Searches the included timetable for binary files, that are split in multiple parts 
   * and merges them.
   * 
   * @throws IOException
   */
  private static void mergeSplitFiles(String dirName) throws IOException {
    File file = new File(dirName);
    if (file.isDirectory()) {
      String[] files = file.list();
      for (int i = 0; i < files.length; i++) {
        String sFile = files[i];
        // Parts are named base.001, base.002 and so on; only the .001 entry starts a merge, so
        // each split file is merged once.
        if (sFile.endsWith(".001")) {
          // 1. find out base filename of the .001 file
          String baseFileName = sFile.substring(0, sFile.indexOf(".001"));

          // 2. merge files that have filename plus .001 or .002 or ... to baseFileName
          FileOutputStream output = new FileOutputStream(dirName + baseFileName);
          // The base name is used unescaped as a regex, so dots in it match any character; the
          // parts are then ordered by name, for example data.001 before data.002.
          Pattern p = Pattern.compile(baseFileName + "[.][0-9]+");

          String[] partFiles = file.list(new PatternFileFilter(p));
          Arrays.sort(partFiles);
          for (int j = 0; j < partFiles.length; j++) {
            String sPart = partFiles[j];

            FileInputStream input = new FileInputStream(dirName + sPart);

            int size;
            byte[] buffer = new byte[65535];
            while ((size = input.read(buffer)) > 0) {
              output.write(buffer, 0, size);
            }
            output.flush();

            input.close();
            // Each part is deleted right after it is appended, so only the merged base file
            // remains.
            new File(dirName + sPart).delete();
          }
          output.close();
        } else if (new File(dirName + sFile).isDirectory()) {
          mergeSplitFiles(dirName + sFile + File.separator);
        }
      }
    }
  }

  /**
   * @return The expected directory name of the timetable.
   */
  private static String getIncludedPlanDirectory(TalnolorContext context) {
    return context.getContext().getFilesDir() + File.separator + "included-plan" + File.separator;
  }

  /**
   * @return The directory name that is configured in the OFFLINE_PLAN_DIR 
   * configuration setting. If no such setting exists it returns null.
   */
  private static String getOfflinePlanDirectory(TalnolorContext context) {
    if(context.getMainContext().hasKey("OFFLINE_PLAN_DIR")) {
      return Environment.getExternalStorageDirectory() + File.separator + context.getMainContext().getConfig("OFFLINE_PLAN_DIR") + File.separator;
    } else {
      return null;
    }
  }

  /**
   * @return the path from the new download location
   * note: the path will only get from config, it is not checked for exisiting timetable
   */
  private static String getOfflinePlanDirectoryNew(TalnolorContext context) {
    if(context.getMainContext().hasKey("OFFLINE_PLAN_DIR_NEW")) {
      return Environment.getExternalStorageDirectory() + File.separator + context.getMainContext().getConfig("OFFLINE_PLAN_DIR_NEW") + File.separator;
    } else {
      return null;
    }
  }

  /**
   * @return the path from the backup location
   * note: the path will only get from config, it is not checked for exisiting timetable
   */
  private static String getOfflinePlanDirectoryOld(TalnolorContext context) {
    if(context.getMainContext().hasKey("OFFLINE_PLAN_DIR_OLD")) {
      return Environment.getExternalStorageDirectory() + File.separator + context.getMainContext().getConfig("OFFLINE_PLAN_DIR_OLD") + File.separator;
    } else {
      return null;
    }
  }

  /**
   * Deletes the included timetable directory.
   * 
   * @return true, if the included timetable was deleted
   */
  public static boolean deleteIncludedPlan(TalnolorContext context) {
    return deleteRecursive(new File(getIncludedPlanDirectory(context)));
  }

  private static boolean deleteRecursive(File fileOrDirectory) {
    boolean success = false;
    
    // Children are deleted before the directory itself, because File.delete fails on a non-empty
    // directory; deletion stops at the first child that cannot be deleted.
    if (fileOrDirectory.isDirectory()) {
      String[] children = fileOrDirectory.list();
      for (int i = 0; i < children.length; i++) {
        if (deleteRecursive(new File(fileOrDirectory, children[i])) == false) {
            return success;
        }
      }
    }

    success = fileOrDirectory.delete();
    return success;
  }

  /**
   * @return an integer that represents the current language
   */
  public static int getLanguageIndex() {
    HashMap<String, Integer> map = new HashMap<String, Integer>();
    map.put("de", 0);
    map.put("en", 1);
    map.put("fr", 2);
    map.put("it", 3);
    map.put("da", 4);
    map.put("pl", 5);
    map.put("nl", 6);
    map.put("es", 7);
    map.put("hu", 8);
    map.put("sv", 9);
    map.put("tr", 10);
    map.put("ga", 11);
    map.put("nb", 12);//norwegian, bokmaal

    // Unknown or unmapped language codes fall back to index 0.
    int lang = 0;
    String userLanguage = MessageStrings.get("CNF_LANG_KEY2");
    if (map.containsKey(userLanguage)) {
      lang = map.get(userLanguage);
    }

    return lang;
  }

  /**
   * @param query
   * @return true, if the query can be answered with the offline timetable
   */
  public static boolean canUseOfflinePlan(TalnolorContext context, SearchRequest query) {
    boolean canUse = false;

    if (initialized) {
      if (!query.isOnlineOnly()) {
        boolean viaValid;

        int nVia = KernelPlanConfig.getLocationLimit(2);
        // The offline plan is refused when more vias are set than the kernel supports, in planb
        // mode, or for query types other than 0, 1 and 2.
        if ((ConnectionOptionsScreen.viaCount > nVia && query.getVia(nVia) != null) || context.getMainContext().isPlanBMode() || (!(query.getType() == 0 || query.getType() == 1 || query.getType() == 2))) {
          viaValid = false;
        } else {
          Location start = query.getStart();
          Location end = query.getDestination();
          Location via = null;
          // Type 0 locations are resolved by name first; after that only type 1 locations are
          // accepted.
          if (start.getType() == 0) {
            start = LocationResolver.resolve(context, start.getName());
          }
          if (end.getType() == 0) {
            end = LocationResolver.resolve(context, end.getName());
          }

          if (query.getType() == 0) {
            if (start == null || end == null || start.getType() != 1 || end.getType() != 1) {
              return canUse;
            }
          } else if (query.getType() == 1) {
            if (start == null || start.getType() != 1) {
              return canUse;
            }
          } else if (query.getType() == 2) {
            //ok, no start is allowed
            if (start == null || start.getName().equals("")) {
              return true;
            }
            if (start.getType() != 1) {
              return canUse;
            }
          }

          KernelLocation k1 = AndroidConverter.toKernelLocation(start);
          boolean b1 = k1 != null;
          if (k1 != null)
            k1.release();
          boolean b2 = true;
          if (query.getType() == 0) {
            k1 = AndroidConverter.toKernelLocation(end);
            b2 = k1!= null;
            if (k1 != null)
              k1.release();
          } else {
            b2 = query.getType() == 1 || query.getType() == 2;
          }

          if (query.getType() == 0) {
            via = query.getVia(0);
          } else if (query.getType() == 1) {
            via = query.getViaLocations() != null && query.getViaLocations().length > 0 ? query.getViaLocations()[0] : null;
          }

          boolean b3 = true;
          if (via != null) {
            Location l = via;
            if (l.getType() == 0) {
              l = LocationResolver.resolve(context, l.getName());
            }
            // A via that cannot be resolved is looked up fuzzily in the kernel pool; at least one
            // named hit counts as valid.
            if (l == null) {
              Location tmpLoc = new Location(via.getName());
              tmpLoc.setType(1);
              Vector<Location> results = findLocationsFlagged(tmpLoc, 1, true);
              b3 = results.size() >= 1 && results.firstElement().getName() != null;
            } else {
              if (l.getType() != 1) {
                return canUse;
              }
              k1 = AndroidConverter.toKernelLocation(l);
              b3 = k1 != null && k1.isValid();
              if (k1 != null) {
                k1.release();
              }
            }
          }

          viaValid = b1 && b2 && b3;
        }
        canUse = viaValid;
      }
    }
    return canUse;
  }

  

  /**
   * Check if the kernel is ready to be used
   * 
   * @param query
   */
  public static boolean isOnlineDataReady(SearchRequest query) {
    boolean isReady = false;
    if (prepareQuery(query) && query.getType() == 0) {
      if (query.getBookings() != null || Kernel.isRouteAvailable() == true) {
        if (!(query.getBookings() != null && Kernel.isSectionRouteAvailable() == false)) {
          //wait for online route

          long maxTime = System.currentTimeMillis() + 5000;
          // Busy-waits for up to 5000 ms until progress reaches 3, the deadline passes or the
          // kernel stops continuing.
          while (Kernel.getInfo().getProgress() < 3 && maxTime > System.currentTimeMillis() && Kernel.continueSearch(query.isDeparture())) {
            ;
          }

          isReady = true;
        }
      } else {
        Kernel.getLastError(); //check for errror condition
      }
    }
    return isReady;
  }

  
  /**
   * @return a KernelInfo object describing the status of the online data query
   */
  public static KernelInfo getKernelInfo() {
    return Kernel.getInfo();
  }

  
  /**
   * @param query
   * @return true: try offline query, false: try online query
   */
  public static boolean isOfflineRequest(SearchRequest query) {
    boolean isOfflineRequest = false;
    if (prepareQuery(query)) {
      if (query.getType() == 1 && KernelManager.isReady()) {
        isOfflineRequest = true;
      }
    }
    return isOfflineRequest;
  }

  
  /**
   * @return a KernelSetup object describing the current kernel setup.
   */
  public static KernelSetup getKernelSetup() {
    return KernelManager.getSetup();
  }

  
  /**
   * Run a offline query, after successful call you can use {@code getKernelSession()}
   * to get the result.
   * 
   * @param query
   */
  public static boolean runOfflineQuery(SearchRequest query) {
    boolean ret = false;
    if (kernelSession != null) {
      kernelSession.reset();
    } else {
      kernelSession = new KernelSession();
    }

    KernelLocation departure = AndroidConverter.toKernelLocation(query.getStart());
    if (departure == null) {
      departure = new KernelLocation();
    }
    KernelCoords time;
    if (query.getTime() != null) {
      time = AndroidConverter.toKernelCoords(query.getTime());
    } else {
      time = new KernelCoords();
    }

    KernelTime kernelTime;
    if (query.getTime() != null) {
      kernelTime = AndroidConverter.toKernelTime(query.getTime());
    } else {
      kernelTime = new KernelTime();
    }

    KernelVersion includeFilter;
    if (query.getUicFilter() != null) {
      includeFilter = AndroidConverter.toKernelVersion(query.getUicFilter());
    } else {
      includeFilter = new KernelVersion();
    }

    KernelVersion excludeFilter;
    if (query.getExcludeFilter() != null) {
      excludeFilter = AndroidConverter.toKernelVersion(query.getExcludeFilter());
    } else {
      excludeFilter = new KernelVersion();
    }

    ret = kernelSession.search(AndroidConverter.toKernelVersion(query.getDestination().getName()), departure, time, kernelTime, includeFilter, excludeFilter, false, 1000L);

    if (departure != null) {
      departure.release();
    }
    time.release();
    kernelTime.release();
    includeFilter.release();
    excludeFilter.release();

    return ret;
  }

  public static KernelSession getKernelSession() {
    return kernelSession;
  }


  ////////////////////////////////////////////////////////////////////////////

  /**
   * Fill the {@code KernelPlanConfig} of the native Kernel with the already valid query data.
   * 
   * @param query
   * @return false, if the query could not be set up
   */
  public static boolean prepareQuery(SearchRequest query) {
    query.setFailed(false);

    boolean bClearTime = false;
    // A missing time is replaced by a temporary TimeOfDay for every type except 2; only the type 0
    // path puts null back at the end.
    if (query.getTime() == null && query.getType() != 2) {
      query.setTime(new TimeOfDay());
      bClearTime = true;
    }

    if (query.getType() == 1) {

      KernelQueryBuilder qb = KernelManager.getQueryBuilder(); //clear and all queries

      //Departure, arrival, via
      KernelLocation l;
      l = AndroidConverter.toKernelLocation(query.getStart());
      qb.setStart(l);
      if (l != null) {
        l.release();
      }
      if (query.getViaLocations() != null && query.getViaLocations().length > 0) {
        l = AndroidConverter.toKernelLocation(query.getViaLocations()[0]);
        qb.setVia(l);
        if (l != null) {
          l.release();
        }
        qb.setUseVia(true);
      } else {
        qb.setUseVia(false);
      }

      
      qb.setDeparture(query.isDeparture());
      
      {
        int i, j;
        int n = KernelPlanConfig.getMaxFlagIndex();

        String s = query.getProducts();

        // All flags are cleared first, so a flag string shorter than the flag count leaves the
        // remaining flags off.
        for (i = 0; i <= n; i++) { //clear all modes and duration

          qb.setFlag(i, false);
        }

        // A null or empty flag string means all products.
        if (s == null || "".equals(s)) { //set all modes and duration
          for (i = 0; i <= n; i++) {
            qb.setFlag(i, true);
          }
        } else {
          for (j = 0; j < s.length(); j++) {
            qb.setFlag(j, s.charAt(j) == '1');
          }
        }

      }

      qb.setUseExtensions(true); //set always *true*

      KernelTime t = AndroidConverter.toKernelTime(query.getTime());
      KernelCoords tLastDay = AndroidConverter.toKernelCoords(query.getTime());

      // 1439 minutes is the last minute of a day, 23:59.
      qb.setTimeRange(tLastDay, t, 1439); //maximum time 23:59

      KernelFilter f;
      if (query.getFilterStop() != null) {
        f = new KernelFilter(AndroidConverter.toFilterData(query.getFilterStop()));
      } else {
        f = new KernelFilter();
      }
      qb.setFilter(f, tLastDay, t);
      f.release();
      tLastDay.release();
      t.release();

    } else if (query.getType() == 0) {
      KernelPlanConfig planSetup = Kernel.getPlanConfig();
      planSetup.clear();
      setPlanFlags(query.getProducts());
      // Location index 1 is the target and index 0 the start; bookings, when present, replace the
      // start with section locations.
      setStartLocation(1, query.getDestination());

      int i;
      for (i = 0; i < ConnectionOptionsScreen.viaCount && query.getVia(i) != null; i++) {
        setViaLocation(query.getVia(i), i);
      }

      if (query.getBookings() != null) {
        setBookings(query.getBookings());
      } else {
        setStartLocation(0, query.getStart());
      }

      if (query.isUnsharp()) {

        planSetup.setLocationOption(0, 3, true);
        // Slot 0 is the start and vias use slots 1 and up, capped by the kernel's via limit.
        for (i = 0; i < ConnectionOptionsScreen.viaCount && i < KernelPlanConfig.getLocationLimit(2) && query.getVia(i) != null; i++) {
          planSetup.setLocationOption(i + 1, 3, true);
        }
      }

      boolean bResult = true;
      //date
      KernelCoords tTod = AndroidConverter.toKernelCoords(query.getTime());
      bResult = bResult && planSetup.setDate(tTod);
      tTod.release();
      if (!bResult) {
        query.setFailed(true);
        return false;
      }

      //time
      KernelTime refTime = AndroidConverter.toKernelTime(query.getTime());
      bResult = bResult && planSetup.setTime(refTime);
      refTime.release();
      if (!bResult) {
        query.setFailed(true);
        return false;
      }

      int duration = query.getDuration();
      if (duration > 0) {
        // A duration of 0 or less leaves the kernel's duration setting unchanged.
        bResult = bResult && planSetup.setDuration(duration);
      }

      if (!bResult || (query.isDirectOnly() && !planSetup.applyOption(0))) {
        return false;
      }

      planSetup.setSearchDirection(query.isDeparture() ? 0 : 1);
      if (bClearTime) {
        query.setTime((TimeOfDay)null);
      }
    }
    return true;
  }

  private static void setBookings(Location[] aBookings) {
    if (aBookings != null) {
      int i, n = Math.min(aBookings.length, KernelPlanConfig.getLocationLimit(0));
      for (i = 0; i < n; i++) {
        setSectionLocation(aBookings[i], i);
      }
    }
  }

  /**
   * Sets the plan flags from a string of '0' and '1' characters; all flags are
   * set if the string is null or empty.
   */
  private static void setPlanFlags(String s) {
    int i, n = KernelPlanConfig.getMaxFlagIndex();
    KernelPlanConfig planSetup = Kernel.getPlanConfig();
    if (s == null || s.equals("")) {
      for (i = 0; i <= n; i++) {
        planSetup.setFlag(0, i, true);
      }
    } else {
      // n is capped to the string length minus one, so a flag string longer than the kernel's flag
      // count is cut off and never indexes past the last flag.
      for (i = 0, n = Math.min(n, s.length() - 1); i <= n; i++) {
        planSetup.setFlag(0, i, s.charAt(i) == '1');
      }
    }
  }

  /**
   * Sets a start location in the plan setup.
   * @param nStart defines the start index for the location
   * @param l Location
   */
  private static void setStartLocation(int nStart, Location l) {
    KernelPlanConfig cfg = Kernel.getPlanConfig();
    if (l == null || l.getType() != 1) {
      cfg.resetLocation(nStart, 0);
    } else {
      KernelLocation k = AndroidConverter.toKernelLocation(l);
      cfg.setLocation(nStart, k);
      if (k != null) {
        k.release();
      }
    }
  }

  /**
  * @param l
  * @param sub
  */
  private static void setSectionLocation(Location l, int sub) {
    KernelPlanConfig cfg = Kernel.getPlanConfig();
    if (l == null || l.getType() != 1) {
      cfg.resetLocation(0, 0);
    } else {
      KernelLocation k = AndroidConverter.toKernelLocation(l);
      cfg.setSectionLocation(0, k, l.getOffset() + KernelPlanConfig.getLocationOffset(k), sub);
      if (k != null) {
        k.release();
      }
    }
  }

  
  /**
   * @param l
   * @param sub
   */
  private static void setViaLocation(Location l, int sub) {
    KernelPlanConfig cfg = Kernel.getPlanConfig();
    int i, n = KernelPlanConfig.getLocationLimit(2);
    if (l == null || l.getType() != 1) {
      for (i = n; i >= 0; i--) {
        cfg.resetLocation(0, i);
      }
    } else {
      // Vias beyond the kernel limit are silently dropped.
      if (sub < n) {
        KernelLocation k = AndroidConverter.toKernelLocation(l);
        cfg.setViaLocation(2, k, sub);
        if (k != null) {
          k.release();
        }
      }
    }
  }

  /**
   * Return data of return journey search.
   * 
   * @return	a KernelInfo object describing the status of the kernel query
   */
  public static KernelInfo getReturnKernelInfo() {
    return getKernelInfoFor(1);
  }
  
  
  /**
   * Return data of a normal journey search.
   * 
   * @return  a KernelInfo object describing the status of the kernel query
   */
  public static KernelInfo getDepartureKernelInfo() {
    return getKernelInfoFor(0);
  }
  
  
  private static KernelInfo getKernelInfoFor(int journeyType) {
    boolean bMinJourneyTime;
    if (journeyType == 0) {
      bMinJourneyTime = true;
    } else {
      bMinJourneyTime = false;
    }

    // journeyType 0 continues the search with the flag true, any other value with false; both wait
    // up to 5000 ms for 3 progress steps beyond the starting value.
    if (Kernel.continueSearch(bMinJourneyTime)) {
      //wait for result
      int ll = Kernel.getInfo().getProgress();
      long maxTime = System.currentTimeMillis() + 5000;
      while (Kernel.getInfo().getProgress() - ll < 3 && maxTime > System.currentTimeMillis() && Kernel.continueSearch(bMinJourneyTime)) {
        ;
      }
    }
    return Kernel.getInfo();
  }


  /**
   * Search kernel-locations for a given name.
   * 
   * @param search
   * @param locStatus the kind of location searched
   * @return a vector of {@code Location} objects
   */
  public static Vector<Location> findLocations(Location search, int locStatus) {
    return findLocationsFlagged(search, locStatus, true);
  }

  
  /**
   * Search kernel-locations for a given name.
   * 
   * @param search
   * @param locStatus the kind of location searched
   * @param fuzzy If true a fuzzy search is tried first.
   * @return a vector of {@code Location} objects
   */
  public static Vector<Location> findLocationsFlagged(Location search, int locStatus, boolean fuzzy) {
    return findLocationsLimited(search, locStatus, fuzzy, -1);
  }

  /**
  * Search kernel-locations for a given name. At most {@code limit} results are returned.
   * 
   * @param search
   * @param locStatus the kind of location searched
   * @param fuzzy If true a fuzzy search is tried first.
   * @param limit The number (&gt; 0) of items to return or -1 for a default limit of 30.
   * @return a vector of {@code Location} objects
   */
  public synchronized static Vector<Location> findLocationsLimited(Location search, int locStatus, boolean fuzzy, int limit) {
    Vector<Location> results = new Vector<Location>();
    int i;
    int stepNo = 0;

    switch (locStatus) {
    case 2:
      stepNo = 1;
      break;
    case 7:
      stepNo = 2;
      break;
    default:
      stepNo = 0;
      break;
    }

    KernelVersion vt;
    if (search.parseId() != 0) {
      vt = AndroidConverter.toKernelVersion(String.valueOf(search.parseId()));
    } else {
      vt = AndroidConverter.toKernelVersion(search.getName()); //search for a location instead of an id
    }

    boolean bAdded = fuzzy && KernelPool.searchFuzzy(vt, stepNo);
    if (bAdded == false) {
      KernelPool.search(vt, stepNo);
    }
    vt.release();

    // -1 selects the default limit of 30; other values are used as they are.
    int nMaxResult = limit == -1 ? 30 : limit;

    // The pool count is cut to the limit before the narrowing cast to int.
    int nPoolCount = (int)Math.min(KernelPool.getCount(), nMaxResult);
    for (i = 0; i < nPoolCount; i++) {
      KernelLocation kl = KernelPool.getLocation(i);
      results.add(AndroidConverter.toLocation(kl));
      kl.release();
    }

    return results;
  }

  
  public static String getStatusText(TalnolorContext context) {
    String sInfo = "";
    if (context.getMainContext().useOfflineData()) {
      sInfo = "<b>" + MessageStrings.get("CORE_OFFLINE_DATA") + "</b>\n";
      if (PlanManager.initialized) {
        KernelVersion vt = Kernel.getKernelVersion();
        if (vt.isValid() && !vt.isEmpty()) {
          sInfo += MessageStrings.get("CORE_VERSION_KERNEL") + ":\nV" + AndroidConverter.toText(vt);
        } else {
          vt.release();
        }
        sInfo += "\n\n";

        sInfo += MessageStrings.get("CORE_PLAN_DIR") + ":\n" + planDirectory + "\n";
        if (context.getMainContext().isPlanBMode()) {
          sInfo += "planb: " + PlanManager.getPlanbSize(); //bytes
        } else {
          int i, n = Kernel.getPlanCount();
          for (i = 0; i < n; i++) {
            sInfo += "\n";
            vt = Kernel.getPlanVersion(0, i);
            if (vt.isValid() && !vt.isEmpty()) {
              sInfo += MessageStrings.get("CORE_VERSION_POOLS") + ":\n" + AndroidConverter.toText(vt) + "\n";
            } else {
              vt.release();
            }

            vt = Kernel.getPlanVersion(1, i);
            if (vt.isValid() && !vt.isEmpty()) {
              sInfo += MessageStrings.get("CORE_VERSION_SCHEDULE_DURATION") + ":\n" + AndroidConverter.toText(vt) + "\n";
            } else {
              vt.release();
            }

            KernelVersion from = Kernel.getPlanVersion(2, i);
            KernelVersion to = Kernel.getPlanVersion(3, i);
            if (from.isValid() && !from.isEmpty() && to.isValid() && !to.isEmpty()) {
              sInfo += MessageStrings.get("CORE_VERSION_DATA_RELEASE") + ":\n" + AndroidConverter.toText(from) + " - " + AndroidConverter.toText(to) + "\n";
            } else {
              from.release();
              to.release();
            }
          }
        }
      }
    }
    return sInfo;
  }

  
  /**
   * @return the size of the planb file, -1 if it could not be read, -2 if no plan was initialized
   */
  private static long getPlanbSize() {
    return planbSize;
  }

  
  /**
   * loads the location with a given id from the plan and return this location
   * 
   * @param id the location id
   * @return the location, or null if the location is not in the plan
   */
  public static Location loadLocation(int id, String part) {
    Location ret = null;
    if (initialized) {
      // The part argument is not used; only the id selects the location.
      KernelLocation kernelLoc = new KernelLocation(id);
      if (kernelLoc.isValid()) {
        ret = AndroidConverter.toLocation(kernelLoc);
      }
      kernelLoc.release();
    }
    return ret;
  }

  
  /**
   * @return true, if the offline timetable is initialized
   */
  public static boolean getTalnolorLoaded() {
    // Returns initialized, not talnolorLoaded, so this is true only once a plan was set up.
    return initialized;
  }

  
  /**
   * 
   * @param loc the location whose surrounding locations are loaded (at most 50)
   */
  public static Vector loadRelatedLocations(Location loc) {
    Vector relatedLocList = new Vector();
    // Searches with radius 30000 around the location's coordinates and keeps at most 50 hits; the
    // connection buffer is cleared afterwards even when the search fails.
    if (KernelConnections.search(loc.getCoordX(), loc.getCoordY(), 30000)) {
      int i = 0;
      while (i < KernelConnections.getCount() && i < 50) {
        KernelLocation relatedLoc = KernelConnections.getLocation(i);
        Location hafLoc = AndroidConverter.toLocation(relatedLoc);
        hafLoc.setWalkTime(KernelConnections.getWalkTime(i)); // walktime
        relatedLoc.release();
        relatedLocList.addElement(hafLoc);
        i++;
      }
    }

    KernelConnections.clear();

    return relatedLocList;
  }

  private static void restartApp()
  {
  }

  
  /**
   * before talnolor already loaded and after creating quick messages
   * 
   * @return 0: continue app creating, 1: update step failed, 2: wait for restart
   */
  public static int checkUpdateFirstPart(TalnolorContext context)
  {
    // Default result 2 means "wait for restart": it is returned whenever starttest or a finished
    // update is found after the native library is already loaded, because the plan directories
    // cannot be swapped underneath a running kernel.
    int ret = 2;
    String oldP = getOfflinePlanDirectory(context);
    String newP = getOfflinePlanDirectoryNew(context);
    String backupP = getOfflinePlanDirectoryOld(context);
    // All three directories must be configured for the update protocol to run; if any is missing
    // the update check is skipped and start-up continues with 0.
    if (oldP == null || newP == null || backupP == null)
    {
      return 0;
    }

    Log.i("update", "---update first part begin");

    Log.i("update", "checking for problem");
    // A starttest file left in the active plan directory means the last start with this plan data
    // never reached checkUpdateSecondPart, so the new data is treated as broken and rolled back.
    if (new File(oldP, "starttest").exists())
    {
      //problem found, the last start with this plan data did not finish
      Log.i("update", "starttest found");
      if (talnolorLoaded)
      {
        Log.i("update", "talnolor loaded, restart");
        restartApp();
        return ret;
      }
      else
      {
        Log.i("update", "rollback");
        // Rollback order matters: the active data is first moved back to the download location, or
        // deleted if one already exists there, so the backup can then be renamed into the active
        // location.
        if (new File(newP).exists() == false)
        {
          Log.i("update", "move " + oldP + " to " + newP);
          if (new File(oldP).renameTo(new File(newP)) == false)
          {
            Log.i("update", "fail!!!!!");
            return 1;
          }
        }
        else
        {
          Log.i("update", newP + " exists, delete plandata dir " + oldP);
          if (!deleteRecursive(new File(oldP)))
          {
            Log.i("update", "fail!!!!!");
            return 1;
          }
        }

        Log.i("update", "check for old plandata");
        if (new File(backupP).exists())
        {
          Log.i("update", "move " + backupP + " to " + oldP);
          //restore backup data
          if (!new File(backupP).renameTo(new File(oldP)))
          {
            Log.i("update", "fail!!!!!");
            return 1;
          }
        }
      }
    }

    Log.i("update", "checking for updates");
    // An update is installed only when the download location holds a finish marker and no
    // starttest; a starttest there means this data was already moved back once after a failed
    // start, so it is not installed again.
    if (new File(newP, "finish").exists())
    {
      if (!new File(newP, "starttest").exists())
      {
        Log.i("update", "new update found");
        //update is ready to load
        if (talnolorLoaded)
        {
          Log.i("update", "talnolor loaded, restart");
          restartApp();
          return ret;
        }
        else
        {
          Log.i("update", "install update");
          //install update
          if (new File(backupP).exists())
          {
            Log.i("update", "old dir found, delete");
            if (!deleteRecursive(new File(backupP)))
            {
              Log.i("update", "fail!!!!!");
              return 1;
            }
          }

          if (new File(oldP).exists())
          {
            Log.i("update", "move " + oldP + " to " + backupP);
            if (!new File(oldP).renameTo(new File(backupP)))
            {
              Log.i("update", "fail!!!!!");
              return 1;
            }
          }

          Log.i("update", "move " + newP + " to " + oldP);
          if (!new File(newP).renameTo(new File(oldP)))
          {
            Log.i("update", "fail!!!!!");
            return 1;
          }

          try {
            Log.i("update", "createfile starttest");
            // The starttest marker is created right after the swap; checkUpdateSecondPart removes
            // it only once the kernel has initialized, so a crash during init triggers a rollback
            // on the next start.
            if (!new File(oldP, "starttest").createNewFile())
            {
              Log.i("update", "fail!!!!!");
              return 1;
            }
          } catch (Exception e)
          {
            Log.i("update", "Exception " + e.getMessage());
            return 1;
          }
        }
      }
    }

    Log.i("update", "---update first part end");
    return 0;
  }

  /**
   * @return 0: continue app loading procedure, 1: cleanup failed,
   * 2: trigger restart, 3: talnolor not initialized
   */
  public static int checkUpdateSecondPart(TalnolorContext context)
  {
    // Default result 1 is the cleanup failure code returned by the early exits below.
    int ret = 1;
    String oldP = getOfflinePlanDirectory(context);
    String backupP = getOfflinePlanDirectoryOld(context);
    if (oldP == null || backupP == null)
    {
      return 0;
    }

    Log.i("update", "---update second part begin");
    Log.i("update", "checking for starttest");
    // starttest present plus an initialized kernel means the new plan loaded, so the marker and
    // the backup are removed to commit the update.
    if (new File(oldP, "starttest").exists())
    {
      //talnolor has loaded, delete starttest, backupP
      Log.i("update", "starttest found");
      if (initialized)
      {
        Log.i("update", "talnolor is running, cleanup");
        if (!new File(oldP, "starttest").delete())
        {
          Log.i("update", "fail!!!!!");
          return ret;
        }
        if (new File(backupP).exists())
        {
          if (!deleteRecursive(new File(backupP)))
          {
            Log.i("update", "fail!!!!!");
            return ret;
          }
        }
      }
      else
      {
        // starttest present but the kernel did not initialize: a restart is requested so
        // checkUpdateFirstPart can roll back.
        Log.i("update", "talnolor not initialized, trigger restart");
        return 2;
      }
    } else {
      if (!initialized)
      {
        Log.i("update", "talnolor not initialized");
        return 3;
      }
    }

    Log.i("update", "---update second part end");
    return 0;
  }
}
