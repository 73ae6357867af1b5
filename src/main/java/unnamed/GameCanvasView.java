/*
 * Holds the lookup tables and per-view drawing state for a view that implements Drawable. Every
 * static table is built once, by the static initializer, when the class is first loaded, and is
 * then shared by all instances. Most tables come from readIntArray, called with a leading int and
 * a string; colorPairs and Bcnt also take literal values. Instance fields keep each view's own
 * state, such as a Graphics, a Settings reference, two StringBuffers and a ScrollList.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvasView implements Drawable {

   /**
    * The static final arrays here are each assigned exactly once, inside the static block, so
    * their references cannot change after class load.
    */
   private static final byte[] Bcnt;
   private static final int[] Bcount;
   private static final int[] Binfo;
   private static final int[] Bpointer;
   /**
    * Eight rows, each filled by its own readIntArray call with a leading argument of 22, 57 or 76,
    * so the rows need not share a length.
    */
   private static final int[][] Bmap;
   private static final int[] Bwidth;
   private static final int[] Bmask;
   private static final int[] Bheight;
   private static final int[] Boffset;
   private static final int[] Bmax;
   private static final int[] Bsize;
   private static final int[] Ball;
   private static final int[] Bfailed;
   private static final int[] Bmaxtime;
   private static final int[] Bcardinality;
   private static final int[] Bimage;
   private static final int[] Btotal;
   private static final int[] Bactive;
   /**
    * Seven rows: six are two-int literals and the second comes from readIntArray. Only the outer
    * reference is final, so the element values can still be written.
    */
   public static final int[][] colorPairs;
   /**
    * Eight rows, each from a separate readIntArray call with a different leading argument.
    */
   public static final int[][] layoutTable;
   public static final int[] labelIndex;
   private Settings game;
   /**
    * Static fields without an initializer start at Java defaults (0, false or null) until other
    * code assigns them.
    */
   private static int BdText;
   private static int Bcapacity;
   private static boolean[] Bgiven;
   private static boolean BinvalidatedS;
   private static long[] Btime;
   private static Font[] Bfont;
   private static short[] Bdone;
   private static Object[] Btoken;
   private static short[] Bstatus;
   private static Object[] Bboost;
   private static short[] Bunit;
   private static Object[] BmaxStatus;
   private static short[] Bfactor;
   private static short[] BnumberI;
   private static short[] BprimeI;
   /**
    * Set in the static block to 5242880, which is 5 × 1024 × 1024.
    */
   private static int maxCacheBytes;
   private static int BarchiveLevel;
   private static int[] BtotalInfo;
   private static int BcontainerType;
   private static int BsleepAmount;
   private static int[] Bdone2;
   private static int BcargoSize;
   private static int[] Bfloat;
   private static int BnumberI2;
   private static int BprimeI2;
   private static int Bactions;
   private static int Bresults;
   private static int BhistoryAmount;
   private static int BwastedResult;
   private static int BdoMan;
   private static int BrollupR;
   private static int BcreationL;
   private static int BdeletionM;
   private static int BwastedAmount;
   public static boolean trialFlag;
   /**
    * This initializer runs before the static block because static initializers run in textual
    * order, so Bstats is already true while the tables load.
    */
   public static boolean Bstats = true;
   /**
    * Defaults to false, then is set to true partway through the static block.
    */
   public static boolean showExtra;
   public static int redColor;
   public static int blueColor;
   public static int yellowColor;
   public static int[] Bscalar;
   private int BaddRemovePlace;
   private int BcategoryStatus;
   private int Bheadroom;
   private int BmaxIndex;
   private int BcentreCombo;
   private int BwidgetAmount;
   private long BwidgetPlaceBeg;
   private Graphics Bgraphics;
   private String BtagStatus;
   /**
    * Another view of this same class, so one view can refer to a second one.
    */
   private GameCanvasView Bmenu;
   private StringBuffer Bbar;
   private ScrollList BtagColours;
   private String Bname;
   private StringBuffer Bcode;
   private boolean BdoneR;
   private boolean BscrollOption;
   private boolean Bindex;
   private boolean Bwatch;
   private int[] BcountryOptions;
   private boolean Bdelete;
   private int BinValue;
   private int BsearchStart;
   private int BtagsPresent;
   private int BbaseLeft;
   private int Bactual4;
   public int BinID;
   public int Btills;
   public int Bkg;
   public int Btips;
   public int Bthin;
   public int Bcs;
   public int Btatus6;
   public int Bfree;
   public int Brid;
   public int BsuperiorIndex;

   // Tables are unpacked from encoded strings at class load
   static {
      Ball = readIntArray(0, "");
      Bimage = readIntArray(90,
              "");
      Btotal = readIntArray(5, "");
      Bactive = readIntArray(202,
              "");
      Bfailed = readIntArray(185,
              "");
      colorPairs = new int[][]{{16711680, 7734032},
              readIntArray(170,
              ""),
              {16731847, 10498429}, {3783168, 2388992}, {16771584, 10523136}, {16739115, 12928276},
              {7878022, 7022463}};
      labelIndex = readIntArray(68,
              "");
      Bscalar = readIntArray(62,
              "");
      Bmaxtime = readIntArray(42,
              "");
      Bcardinality = readIntArray(27,
              "");
      Bsize = readIntArray(81,
              "");
      Bmap = new int[][]{readIntArray(22,
              ""),
              readIntArray(76,
              ""),
              readIntArray(76,
              ""),
              readIntArray(22,
              ""),
              readIntArray(57,
              ""),
              readIntArray(76,
              ""),
              readIntArray(22,
              ""),
              readIntArray(22,
              "")};
      showExtra = true;
      layoutTable = new int[][]{readIntArray(212,
              ""),
              readIntArray(179,
              ""),
              readIntArray(173,
              ""),
              readIntArray(206,
              ""),
              readIntArray(190,
              ""),
              readIntArray(164,
              ""),
              readIntArray(158,
              ""),
              readIntArray(196,
              "")};
      Bcount = readIntArray(102,
              "");
      Binfo = readIntArray(134,
              "");
      Bpointer = readIntArray(126,
              "");
      Bwidth = readIntArray(94,
              "");
      Bmask = readIntArray(142,
              "");
      Bheight = readIntArray(118,
              "");
      Boffset = readIntArray(150,
              "");
      // An empty array with length zero, so any indexed read throws
      // ArrayIndexOutOfBoundsException.
      Bcnt = new byte[]{};
      maxCacheBytes = 5242880;
      Bmax = readIntArray(110,
              "");
      // Set last, after every table is in place.
      BinvalidatedS = true;
   }
}
