/*
 * Implements a menu-style widget that sizes itself, paints into a 128x160 screen area and turns
 * key codes into selection moves, multi-tap text entry or OK/BACK commands sent to a listener.
 * setItemCount sizes the item array and addItem fills it, then computeSize fills width and height,
 * which paint uses; sliders need scrollBar assigned before both. paint sets ready and recomputes
 * visibleRows, which keyPressed relies on for scrolling, so keys are ignored until the first
 * paint. Checkbox lists keep one flag per item in checked, and text entry edits items[0] in place.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class OptionList {

    int type;        // 1: list with check boxes, 3: text entry, 5: slider
    /**
     * Number of items added so far; items.length is the capacity.
     */
    int count;
    String[] items;
    String title;
    /**
     * One flag per item, allocated only for type 1 lists.
     */
    boolean[] checked;
    // bit flags: 1 left aligned, 2 centered, 4 reverse scrolling, 8 horizontally centered,
    // 0x10 vertically centered, 0x20 soft keys, 0x40 outlined text, 0x80 opaque,
    // 0x100 border, 0x200 rounded rows
    int style;
    Font font;
    int bgColor;     // background color
    int textColor;   // text color
    int lineColor;   // frame line color 
    int highlightColor;
    int x, y;
    int width, height;
    Image background;
    ScrollBar scrollBar;

    /**
     * Index of the highlighted item; type 2 keeps it equal to topIndex, so that view scrolls one
     * row at a time.
     */
    int selected;
    int topIndex;
    /**
     * computeSize sets this to Integer.MAX_VALUE and paint replaces it with the rows that fit, at
     * most count-topIndex.
     */
    int visibleRows;
    
    /**
     * Time the selection last moved; a long selected item waits two seconds after it before
     * scrolling.
     */
    long lastTime;
    CommandListener listener;
    
    boolean ready; // it's ready to handle user input
    
    OptionList(int type, int count, String title, int style, Font font, int bgColor, int textColor, int lineColor, int highlightColor) {
        this.type = type;
        setItemCount(count);
        this.title = title;
        this.style = style;
        this.font = font;
        this.bgColor = bgColor;
        this.textColor = textColor;
        this.lineColor = lineColor;
        this.highlightColor = highlightColor;
    }
    
    /**
     * Once the array from setItemCount is full, further items are silently dropped.
     */
    void addItem(String item) {
        if (this.count==items.length) return;
        items[this.count] = item;
        this.count++;
    }
    
    void computeSize() {
        int i;
        width = 0;
        // Each row is the font height plus one pixel above and below, and the extra terms cancel
        // out, so 3 rows of a 12-pixel font give 42.
        height = (font.getHeight()+1+1)*count-1-1+1+1;
        if ((style & 0x200)!=0) height += 2*count;
        if (title.length()>0) {
            height += font.getHeight()+3+1;
            // Rounded rows make the title's line as tall as theirs.
            if ((style & 0x200)!=0) height += 2;
            width = font.stringWidth(title);
        }
        for (i = 0; i < count; i++) {
            if (font.stringWidth(items[i])>width) width = font.stringWidth(items[i]);
        }
        // Unbounded until paint measures how many rows fit.
        visibleRows = Integer.MAX_VALUE;
        switch (type) {
        // Checkbox lists fall through into default, so they get both the 14-pixel box and 8 pixels
        // of padding: text 60 wide gives 82.
        case 1:
            width += 14; // width of checkbox
        default:
            width += 8;  // left and right padding
            break;
        // A slider is one line tall, or as tall as the scroll bar, with an arrow at each side plus
        // 10 pixels.
        case 5:
            height = font.getHeight();
            height = scrollBar.height>height?scrollBar.height:height;
            width = width + (scrollBar.width<<1) + 10; break;
        }
    }
    
    /**
     * Hands the item and digit-letter arrays to Game.releaseArray, then clears every reference the
     * list holds.
     */
    void release() {
        Game.releaseArray(items, 0);
        Game.releaseArray(digitChars, 0);
        digitChars = null;
        items = null;
        checked = null;
        title = null;
        background = null;
        scrollBar = null;
        listener = null;
        font = null;
    }
    
    // text entry state
    byte tapIndex; 
    boolean upperCase;
    long lastKeyTime;
    long blinkStart;
    /**
     * Letters for each digit key, indexed by key code minus 48, the code of '0'.
     */
    String digitChars[];

    /**
     * Applies one key press to s and returns the new text; a letter is appended only while s is
     * shorter than 15 characters.
     */
    String applyMultiTap(String s, int key) {
        int MAXLETTERINTERVAL = 1000; // milliseconds
        String ret;
        long interv;
        // The interval counts from the previous key of any kind, including ignored ones, because
        // lastKeyTime is updated first.
        interv = Clock.now - lastKeyTime;
        lastKeyTime = Clock.now;
        if (key==35) { // '#' toggles the letter case
            upperCase = !upperCase;
            // Within a second of the last press the letter just typed is re-cased in place; later,
            // the toggle only affects letters typed next.
            if (s.length()>0&&interv<MAXLETTERINTERVAL) {
                ret = new StringBuffer().append(s.substring(0,s.length()-1))
                                        .append(upperCase?Character.toUpperCase(s.charAt(s.length()-1))
                                                         :Character.toLowerCase(s.charAt(s.length()-1)))
                                        .toString();
                s = ret;
            }
            // Recording '#' as the last key makes the next digit start a new letter.
            lastKey = key;
            return s;
        }
        // Only the ASCII digit codes '0' to '9' produce letters.
        if (key<48||key>57) return s;
        
        ret = digitChars[key - 48];
        if (upperCase) ret = ret.toUpperCase();
        // A different key, or empty text, appends the digit's first letter.
        if (s.length()==0||lastKey!=key) {  
            lastKey = key;
            tapIndex = 0;
            if (s.length()<15) s = new StringBuffer().append(s).append(ret.charAt(0)).toString();
        } else {
            // The same key after a pause of a second or more starts a new letter too.
            if (interv>=MAXLETTERINTERVAL) {
                tapIndex = 0;
                if (s.length()<15) s = new StringBuffer().append(s).append(ret.charAt(0)).toString();
            } else {
                // A quick repeat cycles the last letter: with letters abc, presses give a, b, c,
                // then wrap to a. It replaces rather than appends, so it still works at the
                // 15-character limit.
                tapIndex++;
                if (tapIndex>=ret.length()) tapIndex = 0;
                s = new StringBuffer().append(s.substring(0,s.length()-1)).append(ret.charAt(tapIndex)).toString();
            }
        }
        return s;
    }
    
    int lastKey;
    /**
     * Codes 50, 52, 53, 54 and 56 are the ASCII digits 2, 4, 5, 6 and 8, handled alongside the
     * directional codes.
     */
    void keyPressed(int key) {
        if (!ready) return;
        
        // In text entry, select confirms, back deletes the last character and every other key goes
        // to multi-tap.
        if (type==3) {
            switch (key) {
            case 1:
                // The listener is cast to the Displayable that is passed along, so it must be one;
                // the command's type, not its empty label, tells OK from BACK.
                listener.commandAction(new Command("", Command.OK, 1), (Displayable)listener);
                return; 
            case 2:
                if (items[0].length()>0) items[0] = items[0].substring(0, items[0].length()-1);
                return;
            default: 
                items[0] = applyMultiTap(items[0], key); 
                return;
            }
        }
        
        switch (key) {
        case 3: // up
        case 5:
        case 50:
        case 52:
            selected--;
            // Moving up from the first row wraps to the last one, scrolled to the bottom, except
            // in type 2, which stops at the top.
            if (selected<0) {
                if (type==2) {
                    selected = 0;
                } else {
                    selected = count-1;
                    topIndex = count-visibleRows;
                }
            }
            // Resetting lastTime restarts the marquee delay for the new selection.
            lastTime = Clock.now;
            // Scrolls up just enough to show the new selection.
            if (topIndex>selected||type==2) topIndex = selected;
            break;
        case 4: // down
        case 6:
        case 54:
        case 56:
            selected++;
            if (type==2) {
                // Type 2 stops once the last page is in view: 10 items with 4 rows stop at top row
                // 6.
                if (selected>count-visibleRows) selected = count-visibleRows;
                topIndex = selected;
            } else {
                // Past the last item, other types wrap to the first.
                if (selected>=count) {
                    topIndex = 0;
                    selected = 0;
                }
            }
            lastTime = Clock.now;
            // Scrolls so the selection becomes the last visible row: with 3 rows, top 0 and
            // selection 3, top becomes 1.
            if ((topIndex<=selected-visibleRows)&&count!=0) 
                topIndex = selected - visibleRows + 1;
            break;
        case 1: // select
        case 7:
        case 53:
            // Toggled before the listener is told, so it sees the new state.
            if (type==1) checked[selected] = !checked[selected];
            listener.commandAction(new Command("", Command.OK, 1), (Displayable)listener);
            break;
        case 2: // back
            listener.commandAction(new Command("", Command.BACK, 1), (Displayable)listener);
            break;
        }
    }
    
    /**
     * Draws the widget at x, y, marks it ready and recomputes visibleRows from the space left
     * below the title.
     */
    void paint(Graphics g) {
        ready = true;
        int i, remain, top=0, bottom=0, align=0;
        int horizIndent, vertIndent, opEnd, lineHeight;
        g.setFont(font);
        // A slider shows the selected item centred between two scroll-bar arrows, frame 1 at the
        // left edge and frame 0 at the right.
        if (type == 5) {
            scrollBar.setFrame(1);
            scrollBar.setPosition(x, y);
            scrollBar.paint(g);
            int fx, fy;
            fx = x + width/2;
            fy = y + (scrollBar.height-font.getHeight())/2; 
            // Outlined text is drawn in black at four diagonal offsets, then in textColor on top.
            if ((style & 0x40) != 0) {
                g.setColor(0);
                g.drawString(items[selected], fx-1, fy+1, g.TOP|g.HCENTER);
                g.drawString(items[selected], fx+1, fy-1, g.TOP|g.HCENTER);
                g.drawString(items[selected], fx-1, fy-1, g.TOP|g.HCENTER);
                g.drawString(items[selected], fx+1, fy+1, g.TOP|g.HCENTER);
            }
            g.setColor(textColor);
            g.drawString(items[selected], fx, fy, g.TOP|g.HCENTER);
            scrollBar.setFrame(0);
            scrollBar.setPosition(x+width-scrollBar.width, y);
            scrollBar.paint(g);
            return;
        } 

        // Seeded on first paint so the marquee waits two seconds from the first frame.
        if (lastTime==0) lastTime = Clock.now;
        // Centres on a 128x160 screen: width 100 gives x 14.
        if ((style & 8)!=0) x = (128-width)>>1;
        if ((style & 0x10)!=0) y = (160-height)>>1;
        // background panel
        if ((style & 0x80)!=0) {
            if (background != null) {
                int origClipX, origClipY, origClipWidth, origClipHeight;
                origClipX = g.getClipX(); origClipY = g.getClipY(); 
                origClipWidth = g.getClipWidth(); origClipHeight = g.getClipHeight();
                // The image is clipped to the panel, then the caller's clip is restored.
                g.setClip(x, y, width, height);
                g.drawImage(background, x, y, 0);
                g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);
            } else {
                g.setColor(bgColor);
                g.fillRect(x, y, width, height);
            }
        }

        horizIndent = 4;
        vertIndent = 1;
        remain = height - 1 - 1;
        lineHeight = font.getHeight()+1+1;
        // Matches the two extra pixels per row that computeSize adds for rounded rows.
        if ((style & 0x200)!=0) lineHeight += 2;
        // draw title
        if (this.title.length()>0) {
            // The title takes a row plus two divider pixels, the same lineHeight+2 that
            // computeSize added.
            remain -= (lineHeight+2);
            i = x + ((width-font.stringWidth(title))>>1);
            if ((style & 0x40) != 0) {
                g.setColor(0);
                g.drawString(this.title, i-1, y+vertIndent+1, g.LEFT | g.TOP);
                g.drawString(this.title, i+1, y+vertIndent-1, g.LEFT | g.TOP);
                g.drawString(this.title, i-1, y+vertIndent-1, g.LEFT | g.TOP);
                g.drawString(this.title, i+1, y+vertIndent+1, g.LEFT | g.TOP);
            }
            g.setColor(textColor);
            g.drawString(this.title, i, y+vertIndent, g.LEFT | g.TOP);

            // draw a dividing line
            vertIndent += lineHeight;
            g.setColor(lineColor);
            g.drawLine(x+5, y+vertIndent, x+width-6, y+vertIndent);
            vertIndent += 2;
        }

        // compute visible rows and center them in the remaining space
        visibleRows = (remain+2)/lineHeight;
        // Adding back the two margin pixels lets a panel sized by computeSize fit all its rows: 42
        // pixels for three 14-pixel rows leaves 40, and 42/14 gives 3.
        if (visibleRows>(count-topIndex)) visibleRows = count-topIndex;
        // Leftover space is split evenly above and below the rows.
        vertIndent += (remain-visibleRows*lineHeight)>>1;
        top = vertIndent;
        bottom = top+visibleRows*lineHeight;

        // fill check board if necessary
        if ((style & 0x200)!=0) {
            for (i = 0; i < visibleRows; i++) {
                g.setColor(0);
                // A black rounded row two pixels down and right acts as a shadow; rows narrow by 3
                // when the scroll bar is shown.
                g.fillRoundRect(x+3, y+vertIndent+3, width-3-(visibleRows<count?3:0), lineHeight-2-2, 5, 5);
                g.setColor((this.topIndex+i==selected)?highlightColor:bgColor);
                g.fillRoundRect(x+1, y+vertIndent+1, width-3-(visibleRows<count?3:0), lineHeight-2-2, 5, 5);
                vertIndent += lineHeight;
            }
            vertIndent = top;
        }
        
        // fill background for selected item. 
        if ((this.type==0||this.type==1)&&count!=0&&(style & 0x200)==0) {
            g.setColor(highlightColor);
            g.fillRect(0, y+top+(selected-topIndex)*lineHeight-2, 128, lineHeight-2+2);
        }

        // draw check box before item title
        if (this.type == 1) {
            // Centres the 9-pixel box vertically in the row.
            vertIndent += ((lineHeight-9)>>1);
           
            for (i = 0; i < visibleRows; i++) {
                g.setColor(0xffffff); g.drawRect(x+horizIndent, y+vertIndent, 8, 8);
                g.setColor(0); g.drawRect(x+horizIndent-1, y+vertIndent-1, 10, 10);
                if (checked[this.topIndex+i]) g.fillRect(x+horizIndent+2, y+vertIndent+2, 5, 5);
                vertIndent += lineHeight;
            }
            // Text shifts right by the same 14 pixels that computeSize reserved.
            horizIndent += 14;
            vertIndent = top;
        }
        
        // set clip while drawing item title
        int origClipX, origClipY, origClipWidth, origClipHeight;
        origClipX = g.getClipX(); origClipY = g.getClipY(); 
        origClipWidth = g.getClipWidth(); origClipHeight = g.getClipHeight();
        
        // opEnd is the text width available in a row, 3 pixels less when the scroll bar takes the
        // right edge.
        opEnd = width-horizIndent-1-2-(visibleRows<count?3:0);
        g.setClip(x+horizIndent-1, y+vertIndent-1, opEnd+2, visibleRows*lineHeight+2);
        remain = 0;
        // draw item title
        for (i = 0; i < visibleRows; i++) {
            int textOffset = 0;
            remain = font.stringWidth(items[this.topIndex+i]);
            // a selected item wider than the row scrolls back and forth
            if ((i+this.topIndex==selected)&&(this.type==0||this.type==1)) {
                if ((remain-opEnd)>0) {
                    int ticks, overflow, textShiftBase;
                    // Advances one pixel per 100 ms after a two-second hold since the selection
                    // last changed.
                    ticks = (int) (Clock.now-lastTime-2000)/100;
                    if (ticks>0) {
                        overflow = remain-opEnd;
                        // Even passes move the text forward and odd passes move it back, so it
                        // bounces: overflow 20 with 25 ticks is an odd pass and gives 15.
                        textShiftBase = ((ticks/overflow)&1)==0?(ticks%overflow):(overflow-(ticks%overflow));
                        textOffset = ((style & 4)!=0)?(-textShiftBase):textShiftBase;
                    } else 
                        textOffset = 0;
                }
            }

            // Style 1 left-aligns; otherwise text is right-aligned, and style 2 halves the gap to
            // centre it: 80 pixels of room and 50 of text give 30, or 15.
            align = (style & 1)!=0?0:(opEnd-remain);
            if ((style & 2)!=0) align >>= 1;
            if ((style & 0x40) != 0) {
                g.setColor(0);
                g.drawString(items[this.topIndex+i], x+horizIndent-textOffset+align-1, y+vertIndent+1, g.LEFT | g.TOP);
                g.drawString(items[this.topIndex+i], x+horizIndent-textOffset+align+1, y+vertIndent-1, g.LEFT | g.TOP);
                g.drawString(items[this.topIndex+i], x+horizIndent-textOffset+align-1, y+vertIndent-1, g.LEFT | g.TOP);
                g.drawString(items[this.topIndex+i], x+horizIndent-textOffset+align+1, y+vertIndent+1, g.LEFT | g.TOP);
            }
            g.setColor(textColor);
            g.drawString(this.items[this.topIndex+i], x+horizIndent-textOffset+align, y+vertIndent, g.LEFT | g.TOP);
            vertIndent += lineHeight;
        }
        
        g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);

        // blinking text cursor
        if (type == 3) {
            // On for 500 ms out of every second, placed after the last drawn row's text, which in
            // text entry is items[0].
            if ((((Clock.now-blinkStart)/500)&1)==0) {
                g.setColor(highlightColor);
                g.drawLine(x+horizIndent+remain+align-1, y+vertIndent-lineHeight+1, x+horizIndent+remain+align-1, y+vertIndent-2);
            }
        }

        // draw a scroll bar on the right border if necessary
        if (visibleRows<count) {
            g.setColor(0xc0c0f0);
            g.fillRect(x+width-3-1, y+top, 3, bottom-top);
            // Thumb length follows the visible share: a 42-pixel track showing 3 rows of 6 gives
            // 21, and top row 2 puts it 14 pixels down.
            opEnd = (bottom-top)*visibleRows/count;
            g.setColor(0x606060);
            g.fillRect(x+width-3-1, y+top+((bottom-top)*topIndex/count), 3, opEnd);
        }

        // draw border
        if ((style & 0x100)!=0) {
            g.setColor(lineColor);
            g.drawRect(x, y, width-1, height-1);
        }
        
        // Soft-key labels sit in the bottom corners, both boxes as wide as "select" plus 4, with
        // "back" centred in its box.
        if ((style & 0x20)!=0) {
            String t1 = "select";
            String t2 = "back";
            opEnd = font.stringWidth(t1)+4;
            i = font.getHeight();
            g.setColor(0xffffff);
            g.fillRect(0, 160-i, opEnd, i);
            g.fillRect(128-opEnd, 160-i, opEnd, i);
            
            g.setColor(0);
            g.drawString(t1, 2, 160-i, 0);
            g.drawString(t2, 128-opEnd+((opEnd-font.stringWidth(t2))>>1), 160-i, 0);
            g.drawRect(0, 160-i, opEnd-1, i-1);
            g.drawRect(128-opEnd, 160-i, opEnd-1, i-1);
        }
    }

    /**
     * Replaces the item array with an empty one of the given capacity and, for checkbox lists,
     * fresh flags; count is not changed here.
     */
    void setItemCount(int count) {
        Game.releaseArray(items, 0);
        items = new String[count];
        if (type==1)
            checked = new boolean[count];
    }
}
