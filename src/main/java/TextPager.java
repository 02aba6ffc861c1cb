import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TextPager {

    // pager members
    
    private int topLine = 0;
    private int spaceWidth = 0;
    private int lineHeight = 0;
    private Font font = null;
    
    // content
    
    private int viewHeight = 0;
    private int viewWidth = 0;
    private int margin = 2;
    private String text = "";
    private String[] wrappedLines = null;
    // layout structure:
    // [y of line] [centered flag] [x of word 0] [x of word 1] ... [x of word n]
    private int[][] lineLayout = null;
    private Image[] images = null;
    
    // other members
    private MenuCanvas host = null;
    
    // *************************************************************

    public TextPager(MenuCanvas host, Image[] images, String text, int viewWidth, int viewHeight, int margin) {
        this.host = host;
        this.margin = margin;
        this.text = text;
        // copy the image array
        if (images != null) {
            int len = images.length;
            this.images = new Image[len];
            // This is a shallow copy: later changes to the caller's array do not affect this
            // pager, but the Image objects themselves are shared.
            for (int i = len - 1; i >= 0; i--) {
                this.images[i] = images[i];
            }
        }
        
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        
        // set up default font metrics
        font = Font.getDefaultFont();
        // Line height and space width must come from the same font that measureText uses.
        // Otherwise wrapping and layout would disagree with the drawing.
        if (host.renderer.useImageFont) {
            lineHeight = host.renderer.fontHeight;
            spaceWidth = host.renderer.charWidth;
        } else {
            lineHeight = font.getHeight();
            spaceWidth = font.stringWidth(" ");
        }
        
        // pre-wrap the text and compute the line layout
        wrappedLines = wrapText(this.text, viewWidth - 2*margin);
        lineLayout = computeLayout(wrappedLines);

        reset();
    }
    
    // *************************************************************
    
    public void scrollDown() {
        if (wrappedLines != null && topLine < wrappedLines.length - 1 && lineLayout != null) {
            int lastY = lineLayout[lineLayout.length - 1][0];
            // stop once the remaining lines fit into the view
            if (lineLayout[topLine][0] + viewHeight < lastY) {
                topLine++;
            }
        }
    }
    
    public void scrollUp() {
		if(ShooterCanvas.check1Failed())
			return;
        if (topLine > 0) {
            topLine--;
        }
    }
    
    public void reset() {
        topLine = 0;
    }

    public boolean isAtTop() {
        return (topLine == 0);
    }
    
    public boolean isAtBottom() {
        int lastY = lineLayout[lineLayout.length - 1][0];
        // the remaining lines fit into the view
        return (lineLayout[topLine][0] + viewHeight >= lastY);
    }

    /**
     * Paint the paged-text.
     * @param g
     * @param bgColor
     * @param textColor
     * @param linkColor
     * @param top
     */
    public void paint(Graphics g, int bgColor, int textColor, int linkColor, int top) {
    	if(ShooterCanvas.check1Failed())
    		return;
    	
        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();
        
        int oldId = 0;
        
        // clear screen only if the menu is not active
        if (!host.menu.active) {
            // clear screen
            g.setColor(bgColor);
            // Clears the whole screen, using a fixed 176x220 size that matches the hard-coded
            // arrow positions below.
            g.fillRect(0, 0, 176, 220);
        }
        
        if(host.menu.image != null)
            g.drawImage(host.menu.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        // draw scroller arrows if necessary
        g.setColor(textColor);
        // need to scroll up?
        if (!isAtTop()) {
            if (host.renderer.useImageFont) {
                g.drawImage(host.renderer.arrowUpImage, 88, 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                for (int i = 0; i < host.renderer.arrowSize; i++) {
                    g.drawLine(88 - i, 1 + i, 88 + i, 1 + i);
                }
            }
        }
        // need to scroll down?
        if (!isAtBottom()) {
            if (host.renderer.useImageFont) {
                g.drawImage(host.renderer.arrowDownImage, 88, 220 - (host.getLineHeight() + 1), Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                for (int i = 0; i < host.renderer.arrowSize; i++) {
                    g.drawLine(88 - i, 220 - (host.getLineHeight() + 1) - i, 
                               88 + i, 220 - (host.getLineHeight() + 1) - i);
                }
            }
        }
        
        // clip to the text area
        g.setClip(0, top, viewWidth, viewHeight);
        g.setFont(font);
        
        // draw the text
        // start from the top line and draw only until we have to scroll down again
        int idx = topLine;
        // All y values are made relative to the first visible row, then shifted by the top of the
        // text area.
        int startY = lineLayout[idx][0];
        // Only rows whose y lies within viewHeight of the top row are drawn. The clip set above
        // cuts off any partially visible row.
        while (idx < wrappedLines.length && lineLayout[idx][0] - startY < viewHeight) {
            Vector v = splitString(wrappedLines[idx], ' ');
            
            if (lineLayout[idx][1] == 0)
                g.setColor(textColor);
            else
                g.setColor(linkColor);
            
            // loop over words and paint them
            for (int w = 0; w < v.size(); w++) {
                String word = v.elementAt(w).toString();

                if (isMarkup(word)) {
                    // markup in output...
                    if (word.startsWith("@@I")) {
                        // draw the image (if loadable), vertically centered on the line
                        Image img = loadImage(word);
                        if (img != null) {
                            g.drawImage(img, lineLayout[idx][w+2] + margin, top + lineLayout[idx][0] - startY + lineHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                        }
                    }
                } else {
                    if (host.renderer.useImageFont) {
                        // The image font is drawn bottom-anchored, so charHeight is added to place
                        // the glyphs in the same band as the top-anchored system font.
                        host.renderer.drawText(g, word, lineLayout[idx][w+2] + margin, top + lineLayout[idx][0] - startY +  host.renderer.charHeight, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawString(word, lineLayout[idx][w+2] + margin, top + lineLayout[idx][0] - startY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            
            idx++;
        }
        // Restores the caller's clip, which was narrowed to the text area above.
        g.setClip(clipx, clipy, clipw, cliph);
    }

    /**
     * Split text into lines.<br>
     * Centered text wrapping is handled here.
     * @param text
     * @param maxWidth
     * @return
     */
    protected final String[] wrapText(String text, int maxWidth) {
        if (text == null)
            return null;
        // Whitespace-only text still gives one empty row, so computeLayout and paint always have
        // at least one line to index.
        if (text.trim().length() == 0)
            return new String[] { "" };
        
        Vector lines = splitString(text, '\n');
        String atWord;
        String endWord;
        int atLength = 0;
        Vector result = new Vector();
        Vector words;
        boolean centered = false;

        // loop across raw lines
        for (int i = 0; i < lines.size(); i++) {
            // An empty raw line (two consecutive newlines) becomes an empty row, so blank lines
            // keep their vertical space.
            if (lines.elementAt(i).toString().length() == 0) {
                result.addElement("");
                continue;
            }
            words = splitString(lines.elementAt(i).toString(), ' ');
            atWord = "";
            atLength = 0;
            centered = false;
            // loop across individual words
            for (int k = 0, sz = words.size(); k < sz; k++) {
                endWord = words.elementAt(k).toString();
                
                // The width is measured before the marker check. For "@@C@@" tokenWidth returns 0,
                // so the skipped marker does not disturb atLength.
                int lenEnd = measureToken(endWord, atLength);
                
                // first word "centered" marker
                if (k == 0 && endWord.equals("@@C@@")) {
                    centered = true;
                    // do not include the marker in the new line
                    continue;
                }
                
                // add first word of a row
                if (atWord.equals("")) {
                    // a word with length within maxWidth starts the current row
                    if (lenEnd <= maxWidth) {
                        atWord = atWord + endWord;
                        atLength = atLength + lenEnd;
                        continue;
                    }
                    // word length is above maxWidth
                    if (!isMarkup(endWord)) {
                        // handle single-word breaking: check character for character for max width
                        int idx = endWord.length() - 1;
                        // Shrinks the prefix one character at a time until it fits into maxWidth.
                        // Example: with an image font of charWidth 6 and maxWidth 60, a
                        // 15-character word is cut to a 10-character head, and the other 5
                        // characters are handled on the next pass.
                        while (idx >= 0 && measureText(endWord.substring(0, idx)) > maxWidth) {
                            idx--;
                        }
                        
                        // create new line
                        if (centered)
                            result.addElement("@@C@@ " + endWord.substring(0, idx));
                        else
                            result.addElement(endWord.substring(0, idx));
                        // replace the current word with its rest
                        words.setElementAt(endWord.substring(idx), k);
                        // decrement k so that k++ resets k to current value
                        k--;
                        continue;
                    } else {
                        if (centered)
                            endWord = "@@C@@ " + endWord;
                        result.addElement(endWord);
                        continue;
                    }
                }
                
                // word will fit into row?
                // if yes, add word to row, advance words-loop
                if (atLength + spaceWidth + lenEnd <= maxWidth) {
                    atWord = atWord + " " + endWord;
                    atLength = atLength + spaceWidth + lenEnd;
                    continue;
                }
                
                // word don't fits, but can be put on the next line
                // do not advance words-loop hereby!
                if (lenEnd <= maxWidth) {
                    if (centered)
                        atWord = "@@C@@ " + atWord;
                    result.addElement(atWord);
                    atWord = "";
                    atLength = 0;
                    // The current row is flushed but the word is not consumed. Stepping k back
                    // lets the same word start the next, empty row.
                    k--;
                    continue;
                }
                
                // word don't fits and is larger than maxWidth!
                // if not markup, fill row to the max and place rest onto next line
                if (!isMarkup(endWord)) {
                    // find the longest part that still fits
                    int idx = endWord.length() - 1;
                    // Shrinks the prefix one character at a time until the row text, a space and
                    // the prefix fit into maxWidth, down to an empty prefix. The rest goes back
                    // into the word list and is wrapped again on the next pass.
                    while (idx > 0 && atLength + spaceWidth + measureText(endWord.substring(0, idx)) > maxWidth) {
                        idx--;
                    }
                    
                    // place the new row...
                    String newRow = atWord + " " + endWord.substring(0, idx);
                    if (centered)
                        newRow = "@@C@@ " + newRow;
                    result.addElement(newRow);
                    // and replace the current word with its rest
                    words.setElementAt(endWord.substring(idx), k);
                    // decrement k so that k++ resets k to current value
                    k--;
                    
                    atWord = "";
                    atLength = 0;
                    continue;
                } else {
                    // a (possibly) oversized markup word... don't split
                    if (centered)
                        atWord = "@@C@@ " + atWord;
                    result.addElement(atWord);
                    atWord = "";
                    atLength = 0;
                    
                    // handle the same word again on the next row
                    k--;
                    continue;
                }
            }
            
            // add last line
            // add centering markup, if any pending text
            if (!atWord.equals("") && centered) {
                atWord = "@@C@@ " + atWord;
            }
            result.addElement(atWord);
        }
        
        String[] ret = new String[result.size()];
        result.copyInto(ret);
        result.setSize(0);
        // The temporary vectors are released and collection is requested before returning.
        System.gc();
        return ret;
    }
    
    /**
     * Compute the layout for an array of wrapped text lines.<br>
     * The (per line) layout structure:<br>
     * [y of line] [centered flag] [x of word 0] [x of word 1] ... [x of word n]
     * One additional array holding the total height of all lines:
     * [totalHeight]
     * @return
     */
    private int[][] computeLayout(String[] wrappedText) {
        // one entry per line plus one entry for the total height
        int[][] layout = new int[wrappedText.length+1][];
        
        int curY = 0;
        
        for (int i = 0; i < wrappedText.length; i++) {
            Vector v = splitString(wrappedText[i], ' ');
            int textX = 0;
            boolean centered = false;
            
            int[] lineArr = new int[v.size()+2];
            int imgHeight = lineHeight;
            
            // loop over words of line and determine markup (icon+height, centering, tabs)
            for (int w = 0, sz = v.size(); w < sz; w++) {
                String word = v.elementAt(w).toString();
                
                if (isMarkup(word)) {
                    // build line-height from images inserted in the line
                    if (word.startsWith("@@I")) {
                        Image img = loadImage(word);
                        if (img != null) {
                            imgHeight = Math.max(imgHeight, img.getHeight());
                        }
                    // all centered?
                    } else if (word.startsWith("@@C@@")) {
                        // Sums the widths of the words after the marker, plus one space before
                        // each word from the third onward. textX is then set so the row is centred
                        // in the view; paint adds margin back, so the subtraction here cancels it.
                        // Example: viewWidth 176, row width 100, margin 2 gives textX 36, which is
                        // drawn at x 38.
                        int lineLen = 0;
                        for (int x = w + 1; x < v.size(); x++) {
                            lineLen = lineLen + measureToken(v.elementAt(x).toString(), lineLen);
                            if (x > 1 && !v.elementAt(x).toString().equals("@@C@@")) {
                                lineLen += spaceWidth;
                            }
                        }
                        textX = (viewWidth - lineLen) / 2 - margin;
                        
                        // set marker
                        centered = true;
                    }
                    
                    // Markup is stored at the current x but adds no trailing space. A tab
                    // therefore moves straight to the next stop, and an image sits directly before
                    // the following word.
                    lineArr[w+2] = textX;
                    textX += measureToken(word, textX);
                } else {
                    lineArr[w+2] = textX;
                    textX += measureToken(word, textX) + spaceWidth;
                }
            }
            
            // Flag 1 marks a centred row, and paint draws it in linkColor instead of textColor.
            lineArr[1] = centered ? 1 : 0;
            
            // all the words in this line are done
            // determine the Y position of the line:
            // it could contain an image fatter than the actual line height
            // and this image needs to be centered
            lineArr[0] = curY;
            // A row with an image taller than the font is given the image height. The text
            // baseline is pushed down by half of the extra height. Example: lineHeight 12 with a
            // 20-pixel icon gives y offset 4, and the next row starts 20 pixels lower.
            if (imgHeight > lineHeight) {
                lineArr[0] += (imgHeight - lineHeight) / 2;
            }
            
            layout[i] = lineArr;
            curY += imgHeight;
        }
        
        // The extra last entry holds the total height. scrollDown and isAtBottom read it as
        // "lastY", so lineLayout always has wrappedLines.length + 1 entries.
        layout[wrappedText.length] = new int[] { curY };
        return layout;
    }
    
    /**
     * Does a String start with a paging markup?
     * @param word
     * @return
     */
    private boolean isMarkup(String word) {
        boolean markup = word.startsWith("@@");
        if (!markup) return false;
        if (word.startsWith("@@C@@") || word.startsWith("@@T@@"))
            return true;
        if (word.startsWith("@@I")) {
            // check for valid image-id
            // @@I<id>@@
            int idx = word.indexOf("@@", 3);
            if (idx == -1) {
                return false;
            }
            try {
                Integer.parseInt(word.substring(3, idx));
            } catch (NumberFormatException nfe) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    private int measureToken(String token, int cx) {
        if (isMarkup(token)) {
            return tokenWidth(token, cx);
        } else {
            return measureText(token);
        }
    }
    
    private int measureText(String text) {
        if (host.renderer.useImageFont) {
            return text.length() * host.renderer.charWidth;
        } else {
            return font.stringWidth(text);
        }
    }
    
    private int tokenWidth(String token, int cx) {
        if (token.equals("@@C@@")) {
            return 0;
        }
        
        if (token.startsWith("@@I")) {
            Image image = loadImage(token);
            if(image == null)
            	return 0;
            return image.getWidth();
        }
        
        if (token.equals("@@T@@")) {
            // advance to the next tab stop (every 20 pixels)
            int h = 20 * (cx / 20 + 1);
            return h - cx;
        }
        
        return 0;
    }
    
    /**
     * Load the image in a surrounding token.
     * @param token
     * @return
     */
    private Image loadImage(String token) {
		if(ShooterCanvas.check1Failed())
			return null;
        int imageIndex = -1;
        // token format: @@I<index>@@
        int endIdx = token.indexOf("@@", 3);
        try {
            // The id has already been validated in isMarkup. If parsing still fails, imageIndex
            // stays -1 and null is returned.
            imageIndex = Integer.parseInt(token.substring(3, endIdx));
        } catch (NumberFormatException nfe) {
            // this should really never happen as the id is checked in isMarkup...
        }
        // An out-of-range or empty image slot gives null. Callers then treat the image as zero
        // width and skip drawing it.
        if (images != null && imageIndex >= 0 && imageIndex < images.length && images[imageIndex] != null) {            
            return images[imageIndex];
        }
        return null;
    }
    
    /***
     * splits a string at the specified character. If 
     * the string does not contain the character, the (whole) given string 
     * will be the resulting Vector's only element.
     * @param original  the string to split
     * @param splitChar the character to split the string at
     * @return the vector with the splits
     */
    private final Vector splitString(String original, char splitChar){
        // contract
        if (original == null || original.length() == 0)
            return new Vector();
        String splitStr = original;
        // A trailing separator is added so that the last piece is also cut off by indexOf.
        // Adjacent separators produce empty strings, and a string that already ends with the
        // separator yields no trailing empty element.
        if (!splitStr.endsWith(String.valueOf(splitChar))) {
            splitStr += splitChar;
        }
	    int idx = 0;
        int lastIdx = 0;
        Vector v = new Vector();
        boolean lastElm = false;
        // while character occures
        while (!lastElm) {
            idx = splitStr.indexOf(splitChar, lastIdx);
            if (idx < 0) {
                lastElm = true;
            } else {
                v.addElement(splitStr.substring(lastIdx, idx));
                lastIdx = idx + 1;
            } 
        }
        return v;
    }
}
