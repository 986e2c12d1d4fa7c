package net.simonvt.widget;

public final class R {
    public static final class attr {
        public static final int flingable = 0x7f010006;
        public static final int numberPickerDownButtonStyle = 0x7f010003;
        public static final int numberPickerInputTextStyle = 0x7f010004;
        public static final int numberPickerStyle = 0x7f010001;
        public static final int numberPickerUpButtonStyle = 0x7f010002;
        public static final int selectionDivider = 0x7f010007;
        public static final int selectionDividerHeight = 0x7f010008;
        public static final int solidColor = 0x7f010005;
    }
    public static final class drawable {
        public static final int np_numberpicker_down_btn_holo_dark = 0x7f02012b;
        public static final int np_numberpicker_down_btn_holo_light = 0x7f02012c;
        public static final int np_numberpicker_down_disabled_focused_holo_dark = 0x7f02012d;
        public static final int np_numberpicker_down_disabled_focused_holo_light = 0x7f02012e;
        public static final int np_numberpicker_down_disabled_holo_dark = 0x7f02012f;
        public static final int np_numberpicker_down_disabled_holo_light = 0x7f020130;
        public static final int np_numberpicker_down_focused_holo_dark = 0x7f020131;
        public static final int np_numberpicker_down_focused_holo_light = 0x7f020132;
        public static final int np_numberpicker_down_longpressed_holo_dark = 0x7f020133;
        public static final int np_numberpicker_down_longpressed_holo_light = 0x7f020134;
        public static final int np_numberpicker_down_normal_holo_dark = 0x7f020135;
        public static final int np_numberpicker_down_normal_holo_light = 0x7f020136;
        public static final int np_numberpicker_down_pressed_holo_dark = 0x7f020137;
        public static final int np_numberpicker_down_pressed_holo_light = 0x7f020138;
        public static final int np_numberpicker_selection_divider = 0x7f020139;
        public static final int np_numberpicker_up_btn_holo_dark = 0x7f02013a;
        public static final int np_numberpicker_up_btn_holo_light = 0x7f02013b;
        public static final int np_numberpicker_up_disabled_focused_holo_dark = 0x7f02013c;
        public static final int np_numberpicker_up_disabled_focused_holo_light = 0x7f02013d;
        public static final int np_numberpicker_up_disabled_holo_dark = 0x7f02013e;
        public static final int np_numberpicker_up_disabled_holo_light = 0x7f02013f;
        public static final int np_numberpicker_up_focused_holo_dark = 0x7f020140;
        public static final int np_numberpicker_up_focused_holo_light = 0x7f020141;
        public static final int np_numberpicker_up_longpressed_holo_dark = 0x7f020142;
        public static final int np_numberpicker_up_longpressed_holo_light = 0x7f020143;
        public static final int np_numberpicker_up_normal_holo_dark = 0x7f020144;
        public static final int np_numberpicker_up_normal_holo_light = 0x7f020145;
        public static final int np_numberpicker_up_pressed_holo_dark = 0x7f020146;
        public static final int np_numberpicker_up_pressed_holo_light = 0x7f020147;
    }
    public static final class id {
        public static final int datePicker = 0x7f0900b0;
        public static final int np_decrement = 0x7f0900e5;
        public static final int np_increment = 0x7f0900e3;
        public static final int np_numberpicker_input = 0x7f0900e4;
        public static final int numberPicker = 0x7f0900e6;
    }
    public static final class integer {
        public static final int np_config_longAnimTime = 0x7f070000;
    }
    public static final class layout {
        public static final int date_picker_dialog = 0x7f030039;
        public static final int number_picker = 0x7f03004c;
        public static final int number_picker_dialog = 0x7f03004d;
    }
    public static final class string {
        public static final int np_number_picker_decrement_button = 0x7f080003;
        public static final int np_number_picker_increment_button = 0x7f080002;
        public static final int np_number_picker_increment_scroll_action = 0x7f080001;
        public static final int np_number_picker_increment_scroll_mode = 0x7f080000;
    }
    public static final class style {
        public static final int NPSampleTheme = 0x7f060009;
        public static final int NPSampleTheme_Light = 0x7f06000a;
        public static final int NPWidget = 0x7f06000b;
        public static final int NPWidget_EditText = 0x7f060014;
        public static final int NPWidget_Holo_EditText = 0x7f060013;
        public static final int NPWidget_Holo_EditText_NumberPickerInputText = 0x7f060012;
        public static final int NPWidget_Holo_ImageButton = 0x7f060017;
        public static final int NPWidget_Holo_ImageButton_NumberPickerDownButton = 0x7f060016;
        public static final int NPWidget_Holo_ImageButton_NumberPickerUpButton = 0x7f060015;
        public static final int NPWidget_Holo_Light_EditText_NumberPickerInputText = 0x7f06000f;
        public static final int NPWidget_Holo_Light_ImageButton_NumberPickerDownButton = 0x7f060011;
        public static final int NPWidget_Holo_Light_ImageButton_NumberPickerUpButton = 0x7f060010;
        public static final int NPWidget_Holo_Light_NumberPicker = 0x7f06000e;
        public static final int NPWidget_Holo_NumberPicker = 0x7f06000d;
        public static final int NPWidget_ImageButton = 0x7f060018;
        public static final int NPWidget_NumberPicker = 0x7f06000c;
    }
    public static final class styleable {
        public static final int[] NumberPicker = { 0x010100c4, 0x010100e0, 0x0101011f, 0x01010120, 0x0101013f, 0x01010140, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008 };
        public static final int NumberPicker_android_fadingEdgeLength = 1;
        public static final int NumberPicker_android_maxHeight = 3;
        public static final int NumberPicker_android_maxWidth = 2;
        public static final int NumberPicker_android_minHeight = 5;
        public static final int NumberPicker_android_minWidth = 4;
        public static final int NumberPicker_android_orientation = 0;
        public static final int NumberPicker_flingable = 7;
        public static final int NumberPicker_selectionDivider = 8;
        public static final int NumberPicker_selectionDividerHeight = 9;
        public static final int NumberPicker_solidColor = 6;
    }
}
