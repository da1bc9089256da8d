/**
 * Holds the lines of the story background and the controls help text.
 */
public final class IntroText {

    /**
     * The text, split into individual lines.
     */

    static final String[] storyLines = { "=故事背景=", "宋朝末年朝纲混", "乱，奸臣当道，", "民不聊生，一群", "义气好汉倚梁山",
                                        "泊结帮来抗拒朝", "廷的苛捐杂税，", "从而引来朝廷不", "满。朝廷以剿寇",
                                        "为名派兵镇压，", "好汉们决定以力", "抗争。", "", "==游戏操作==",
                                        "菜单中左软键,", "中键/5 确认,右", "软键取消.", "游戏中导航键上",
                                        "下左右,或者数", "字键2468,控制", "角色,左软呼出", "菜单,右软键返",
                                        "回 ,0键打开人物", "属性菜单." }
            /**
             * Each entry is drawn as one line. The empty string gives a blank line between the
             * story and the controls section.
             */
            ;
}
