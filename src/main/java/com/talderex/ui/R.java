package com.talderex.ui;

public final class R {
	 
	 public static final class layout {
	        //触底加载
	        public static final int endless_footer = 2130903111;
	    }
	
	public static final class string {
		public static final int endless_footer_load_more = 2131099820;
		public static final int endless_footer_loading = 2131099821;
	}
	
	public static final class id {
		public static final int endless_progress_bar = 2131558456;
		public static final int endless_view = 2131558459;
		public static final int horizontal = 2131558745;
		public static final int vertical = 2131558746;
		public static final int endless_progress = 2131558455;
		public static final int endless_progress_text = 2131558457;
		public static final int endless_text = 2131558458;
	}

	public static final class dimen {
        public static final int endless_footer_font_size = 2131165234;
        public static final int endless_footer_padding = 2131165235;
        public static final int endless_footer_prefered_height = 2131165236;
	}
	
	public static final class color {
		public static final int endless_text_primary = 2131492922;
		public static final int endless_text_secondary = 2131492923;

	}
	
	public static final class attr {
		public static final int stretch = 2130771978;
	}
	
	 public static final class styleable {
		 //TwoDirectionListView
		    public static final int[] TwoDirectionListView={			 	
		    	0x01010063, 0x01010064, 0x01010065, 0x01010066, 0x01010067, 0x01010068, 0x01010069, 0x0101007f, 0x010100c4,
		    	0x010100d0, 0x010100d1, 0x010100d2, 0x010100d3, 0x010100d4, 0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8, 
		    	0x010100d9, 0x010100da, 0x010100db, 0x010100dc, 0x010100dd, 0x010100de, 0x010100df, 0x010100e0, 0x010100e1, 
		    	0x010100e2, 0x010100e3, 0x010100e4, 0x010100e5, 0x010100e6, 0x010100e7, 0x010100e8, 0x010100e9, 0x010100fb, 
		    	0x010100fc, 0x0101012b, 0x0101013f, 0x01010140, 0x01010215, 0x01010216, 0x0101024e, 0x0101025e, 0x0101026f, 
		    	0x01010273, 0x010102a8, 0x010102a9, 0x010102aa, 0x010102c1, 0x010102c4, 0x0101031f, 0x01010320, 0x01010321, 
		    	0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x01010334, 0x0101033c, 
		    	0x01010354, 0x010103a5, 0x010103b0, 0x010103b1, 0x010103b2, 0x010103b3, 0x010103b4
		    };
		    public static final int TwoDirectionListView_android_scrollbarSize=0;
		    public static final int TwoDirectionListView_android_scrollbarThumbHorizontal=1;
		    public static final int TwoDirectionListView_android_scrollbarThumbVertical=2;
		    public static final int TwoDirectionListView_android_scrollbarTrackHorizontal=3;
		    public static final int TwoDirectionListView_android_scrollbarTrackVertical=4;
		    public static final int TwoDirectionListView_android_scrollbarAlwaysDrawHorizontalTrack=5;
		    public static final int TwoDirectionListView_android_scrollbarAlwaysDrawVerticalTrack=6;
		    public static final int TwoDirectionListView_android_scrollbarStyle=7;
		    public static final int TwoDirectionListView_android_orientation=8;
		    public static final int TwoDirectionListView_android_id=9;
		    public static final int TwoDirectionListView_android_tag=10;
		    public static final int TwoDirectionListView_android_scrollX=11;
		    public static final int TwoDirectionListView_android_scrollY=12;
		    public static final int TwoDirectionListView_android_background=13;
		    public static final int TwoDirectionListView_android_padding=14;
		    public static final int TwoDirectionListView_android_paddingLeft=15;
		    public static final int TwoDirectionListView_android_paddingTop=16;
		    public static final int TwoDirectionListView_android_paddingRight=17;
		    public static final int TwoDirectionListView_android_paddingBottom=18;
		    public static final int TwoDirectionListView_android_focusable=19;
		    public static final int TwoDirectionListView_android_focusableInTouchMode=20;
		    public static final int TwoDirectionListView_android_visibility=21;
		    public static final int TwoDirectionListView_android_fitsSystemWindows=22;
		    public static final int TwoDirectionListView_android_scrollbars=23;
		    public static final int TwoDirectionListView_android_fadingEdge=24;
		    public static final int TwoDirectionListView_android_fadingEdgeLength=25;
		    public static final int TwoDirectionListView_android_nextFocusLeft=26;
		    public static final int TwoDirectionListView_android_nextFocusRight=27;
		    public static final int TwoDirectionListView_android_nextFocusUp=28;
		    public static final int TwoDirectionListView_android_nextFocusDown=29;
		    public static final int TwoDirectionListView_android_clickable=30;
		    public static final int TwoDirectionListView_android_longClickable=31;
		    public static final int TwoDirectionListView_android_saveEnabled=32;
		    public static final int TwoDirectionListView_android_drawingCacheQuality=33;
		    public static final int TwoDirectionListView_android_duplicateParentState=34;
		    public static final int TwoDirectionListView_android_listSelector=35;
		    public static final int TwoDirectionListView_android_drawSelectorOnTop=36;
		    public static final int TwoDirectionListView_android_choiceMode=37;
		    public static final int TwoDirectionListView_android_minWidth=38;
		    public static final int TwoDirectionListView_android_minHeight=39;
		    public static final int TwoDirectionListView_android_soundEffectsEnabled=40;
		    public static final int TwoDirectionListView_android_keepScreenOn=41;
		    public static final int TwoDirectionListView_android_isScrollContainer=42;
		    public static final int TwoDirectionListView_android_hapticFeedbackEnabled=43;
		    public static final int TwoDirectionListView_android_onClick=44;
		    public static final int TwoDirectionListView_android_contentDescription=45;
		    public static final int TwoDirectionListView_android_scrollbarFadeDuration=46;
		    public static final int TwoDirectionListView_android_scrollbarDefaultDelayBeforeFade=47;
		    public static final int TwoDirectionListView_android_fadeScrollbars=48;
		    public static final int TwoDirectionListView_android_overScrollMode=49;
		    public static final int TwoDirectionListView_android_filterTouchesWhenObscured=50;
		    public static final int TwoDirectionListView_android_alpha=51;
		    public static final int TwoDirectionListView_android_transformPivotX=52;
		    public static final int TwoDirectionListView_android_transformPivotY=53;
		    public static final int TwoDirectionListView_android_translationX=54;
		    public static final int TwoDirectionListView_android_translationY=55;
		    public static final int TwoDirectionListView_android_scaleX=56;
		    public static final int TwoDirectionListView_android_scaleY=57;
		    public static final int TwoDirectionListView_android_rotation=58;
		    public static final int TwoDirectionListView_android_rotationX=59;
		    public static final int TwoDirectionListView_android_rotationY=60;
		    public static final int TwoDirectionListView_android_verticalScrollbarPosition=61;
		    public static final int TwoDirectionListView_android_nextFocusForward=62;
		    public static final int TwoDirectionListView_android_layerType=63;
		    public static final int TwoDirectionListView_android_requiresFadingEdge=64;
		    public static final int TwoDirectionListView_android_textDirection=65;
		    public static final int TwoDirectionListView_android_textAlignment=66;
		    public static final int TwoDirectionListView_android_layoutDirection=67;
		    public static final int TwoDirectionListView_android_paddingStart=68;
		    public static final int TwoDirectionListView_android_paddingEnd=69;
		    
		    
		   public static final int[] AspectRatioImageView={
				   0x7f01000a//stretch
			};
			public static final int AspectRatioImageView_stretch=0x00000000;
	 }
}
