package com.dratemex.socialgirls;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int slide_in_from_bottom=0x7f040002;
        public static final int slide_in_from_left=0x7f040003;
        public static final int slide_in_from_right=0x7f040004;
        public static final int slide_out_to_bottom=0x7f040005;
        public static final int slide_out_to_left=0x7f040006;
        public static final int slide_out_to_right=0x7f040007;
    }
    public static final class attr {
        /**  Placeholder drawable resource 
         */
        public static final int noImageResource=0x7f010000;
        /**  Placeholder drawable while loading
         */
        public static final int loadImageResource=0x7f010001;
        /**  Layout with progress bar, shown in while loading content
         */
        public static final int loadView=0x7f010002;
        /**  Layout which shown in case when view loading content is failed
         */
        public static final int errorView=0x7f010003;
        /**  Layout which replaces state-views when data loading (load, error, content) is successfully finished
         */
        public static final int contentView=0x7f010004;
    }
    public static final class color {
        public static final int grey_background=0x7f050001;
        public static final int pink=0x7f050000;
    }
    public static final class drawable {
        public static final int album_border=0x7f020000;
        public static final int arrow_left=0x7f020001;
        public static final int arrow_right=0x7f020002;
        public static final int girl_silhouette_big=0x7f020003;
        public static final int girl_silhouette_filled_big=0x7f020004;
        public static final int girl_silhuette_progress=0x7f020005;
        public static final int ic_action_search=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int image_load_small=0x7f020008;
    }
    public static final class id {
        public static final int adView=0x7f060006;
        public static final int empty=0x7f060002;
        public static final int girl_silhouette=0x7f060008;
        public static final int image=0x7f060003;
        public static final int left=0x7f06000b;
        public static final int load_percent=0x7f060009;
        public static final int load_view=0x7f060007;
        public static final int main_layout=0x7f060005;
        public static final int menu_settings=0x7f06000d;
        public static final int right=0x7f06000c;
        public static final int save_to_gallery=0x7f06000f;
        public static final int set_wallpaper=0x7f06000e;
        /**  Tag set on an image loader indicating which image it was set with 
         */
        public static final int tag_image_loader=0x7f060000;
        public static final int title=0x7f060004;
        public static final int view_pager=0x7f060001;
        public static final int view_pager_layout=0x7f06000a;
    }
    public static final class layout {
        public static final int album_grid_item=0x7f030000;
        public static final int empty_fragment=0x7f030001;
        public static final int main_activity=0x7f030002;
        public static final int photo_slide_fragment=0x7f030003;
        public static final int photo_slider_activity=0x7f030004;
    }
    public static final class menu {
        public static final int main_activity=0x7f090000;
        public static final int photo_slider_activity=0x7f090001;
    }
    public static final class string {
        public static final int admob_application_id=0x7f070000;
        public static final int app_name=0x7f070001;
        public static final int menu_settings=0x7f070002;
        public static final int toast_wallpaper_action_ok=0x7f070003;
        public static final int toast_save_to_gallery_action_ok=0x7f070004;
        public static final int save_to_gallery_action=0x7f070006;
        public static final int set_wallpaper_action=0x7f070005;
        public static final int error_general=0x7f070007;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
    }
    public static final class styleable {
        /**  Attributes for a com.dratemex.view.LoaderLayout.class com.dratemex.view.LoaderLayout#loadView com.dratemex.view.LoaderLayout#errorView com.dratemex.view.LoaderLayout#contentView
           @attr ref com.dratemex.socialgirls.R.attr#loadView
           @attr ref com.dratemex.socialgirls.R.attr#errorView
           @attr ref com.dratemex.socialgirls.R.attr#contentView
         */
        public static final int[] LoaderLayout = {
            0x7f010002, 0x7f010003, 0x7f010004
        };
        /**
          <p>This symbol is the offset where the {@link com.dratemex.socialgirls.R.attr#errorView}
          attribute's value can be found in the {@link #LoaderLayout} array.


          @attr name com.dratemex.socialgirls:errorView
        */
        public static final int LoaderLayout_errorView = 1;
        /**
          <p>This symbol is the offset where the {@link com.dratemex.socialgirls.R.attr#contentView}
          attribute's value can be found in the {@link #LoaderLayout} array.


          @attr name com.dratemex.socialgirls:contentView
        */
        public static final int LoaderLayout_contentView = 2;
        /**
          <p>This symbol is the offset where the {@link com.dratemex.socialgirls.R.attr#loadView}
          attribute's value can be found in the {@link #LoaderLayout} array.


          @attr name com.dratemex.socialgirls:loadView
        */
        public static final int LoaderLayout_loadView = 0;
        /**  Attributes for a com.dratemex.view.WebImageView.class com.dratemex.view.WebImageView#noImageResource com.dratemex.view.WebImageView#loadImageResource
           @attr ref com.dratemex.socialgirls.R.attr#noImageResource
           @attr ref com.dratemex.socialgirls.R.attr#loadImageResource
         */
        public static final int[] WebImageView = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link com.dratemex.socialgirls.R.attr#loadImageResource}
          attribute's value can be found in the {@link #WebImageView} array.


          @attr name com.dratemex.socialgirls:loadImageResource
        */
        public static final int WebImageView_loadImageResource = 1;
        /**
          <p>This symbol is the offset where the {@link com.dratemex.socialgirls.R.attr#noImageResource}
          attribute's value can be found in the {@link #WebImageView} array.


          @attr name com.dratemex.socialgirls:noImageResource
        */
        public static final int WebImageView_noImageResource = 0;
    };
}
