package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    public static int fastScrollEnabled = 2130968811;
    public static int fastScrollHorizontalThumbDrawable = 2130968812;
    public static int fastScrollHorizontalTrackDrawable = 2130968813;
    public static int fastScrollVerticalThumbDrawable = 2130968814;
    public static int fastScrollVerticalTrackDrawable = 2130968815;
    public static int layoutManager = 2130968893;
    public static int recyclerViewStyle = 2130969091;
    public static int reverseLayout = 2130969101;
    public static int spanCount = 2130969147;
    public static int stackFromEnd = 2130969158;

    private attr() {}
  }

  public static final class dimen {
    public static int fastscroll_default_thickness = 2131165321;
    public static int fastscroll_margin = 2131165322;
    public static int fastscroll_minimum_range = 2131165323;
    public static int item_touch_helper_max_drag_scroll_per_frame = 2131165390;
    public static int item_touch_helper_swipe_escape_max_velocity = 2131165391;
    public static int item_touch_helper_swipe_escape_velocity = 2131165392;

    private dimen() {}
  }

  public static final class id {
    public static int item_touch_helper_previous_elevation = 2131362123;

    private id() {}
  }

  public static final class styleable {
    public static int[] RecyclerView = new int[] {
      16842948, 16842987, 16842993, 2130968811, 2130968812, 2130968813, 2130968814, 2130968815, 2130968893, 2130969101, 2130969147, 2130969158
    };
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;

    private styleable() {}
  }
}
