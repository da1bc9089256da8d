/*
 * Paints a full-screen exit confirmation and asks the platform to open a fixed web address through
 * the MIDlet. The painting size is read from the Displayable once, in the constructor, so later
 * size changes are not seen. Callers choose when to paint and when to call openExitUrl.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** 
 * 退出菜单
 */
public final class ExitPromo { 

    // 主MIDlet对象的引用
    private MIDlet midlet;
    private Displayable displayable;

    Image image = null;  
    
    int width = 0;       
    int height = 0;      

    private String exitUrl = "http://portal.example/gamecms/go/jpgd"; 
    String[] options = {"确定","退出","更多精彩游戏尽在游戏频道wap.games.example"}; 

    public ExitPromo(MIDlet midlet, Displayable displayable) {
        this.midlet = midlet;
        this.displayable = displayable;
        height = this.displayable.getHeight();
        width = this.displayable.getWidth();
    }
    
    /** 
     * 绘制退出界面
     * @param graphics
     */
    public final void paintExitDialog(Graphics graphics) {
        graphics.setClip(0, 0, width, height);                           
        graphics.setColor(0x000000);                                   
        graphics.fillRect(0, 0, width, height);                         
       
       
        graphics.setColor(0xffffff);
        // The question is centred horizontally with its top edge at half the height, and the two
        // answer labels sit in the bottom corners.
        graphics.drawString( "确定退出?", width>>1, height>>1, Graphics.HCENTER | Graphics.TOP ); 
        graphics.drawString( "是", 0, height, Graphics.LEFT | Graphics.BOTTOM );  
        graphics.drawString( "否", width, height, Graphics.RIGHT | Graphics.BOTTOM ); 
    }

    /** 
     * 退出时打开推广链接
     */
    public final void openExitUrl() {
        try { 
            // A ConnectionNotFoundException is only printed, so callers cannot tell that the
            // request failed.
            midlet.platformRequest( exitUrl ); 
        } catch (ConnectionNotFoundException err) {
            err.printStackTrace();
        }
    }
}
