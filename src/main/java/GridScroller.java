import java.util.Vector;

/**
 * A class for scrolling of items in a grid.
 * Each item is identified by its index (starting from 1).
 */
public class GridScroller {
    /** Vector containing all the items in the grid **/
    public static Vector items = null;
    /** X coordinate of the view (left border) **/
    public static int viewX = 0;
    /** Y coordinate of the view (top border) **/
    public static int viewY = 0;
    /** the height of the view in pixels **/
    public static int viewHeight = 0;
    /** the width of the view in pixels **/
    public static int viewWidth = 0;
    /** the height of a tile in pixels **/
    public static int cellHeight = 0;
    /** the width of a tile in pixels **/
    public static int cellWidth = 0;
    /** the number of rows in the grid **/
    public static int rowCount = 0;
    /** the number of columns in the grid **/
    public static int columnCount = 0;
    /** Y coordinate of the current scroll position **/
    public static int scrollY = 0;
    /** X coordinate of the current scroll position **/
    public static int scrollX = 0;


    /**
     * Creates a new grid scroller with a dynamically changing 
     * list of items. 
     * @param x the x position of the view in pixels
     * @param y the y position of the view in pixels
     * @param width the width of the view in pixels
     * @param height the height of the view in pixels
     * @param tileWidth the width of a tile in pixels
     * @param tileHeight the height of a tile in pixels
     * @param mapFile
     * @param pngFile
     * @param columns
     */
    public GridScroller(int x, int y, int width, int height, int tileWidth, int tileHeight, 
                        String mapFile, String pngFile, int columns) {
        viewX = x;
        viewY = y;
        viewHeight = height;
        viewWidth = width;
        cellHeight = tileHeight;
        cellWidth = tileWidth;
        items = new Vector();
        // The constructor always creates item 1. Items are numbered from 1, and the number
        // returned by addItem is the new item's id.
        addItem(mapFile,0,0,pngFile,columns,0,0);
    }
    
    /**
     * Adds an item to the tile map from a PNG and map file. The index of the
     * new item will be returned.
     * @param mapFile the name of the map file to load
     * @param graphicsX a horizontal offset of the tilemap within the PNG
     * @param graphicsY a vertical offset of the tilemap within the PNG
     * @param pngFile the name of the PNG file to load
     * @param columns the number of columns of the tile map within the PNG
     * @param tileWidth the width of a tile in pixels, 0 for the cell width
     * @param tileHeight the height of a tile in pixels, 0 for the cell height
     * @return the number of items in this scroller
     */
    public int addItem(String mapFile, int graphicsX, int graphicsY, String pngFile, int columns, int tileWidth, int tileHeight) {
        TileMap tm = null;
        try {
            // If the tile map cannot be loaded, the exception is swallowed. The slot is still
            // appended with null, so the numbering of later items does not shift.
            tm = new TileMap(mapFile, graphicsX, graphicsY, pngFile, columns, tileWidth, tileHeight);
        } catch (Exception exc) {
        }
        items.addElement(tm);
        return items.size();
    }

    
    /**
     * Both axes are clamped on their own, with the extent taken from rowCount and columnCount, not
     * from the loaded tile maps.
     */
    public void scroll(int dx, int dy) {
        scrollX += dx;
        // The scroll position is clamped so the view never moves past the grid edge. Example: 10
        // columns of 16 pixels in a 100-pixel view allows scrollX from 0 to 60. If the grid is
        // smaller than the view, the upper bound is negative and the first branch sets scrollX
        // below zero.
        if (scrollX > columnCount * cellWidth - viewWidth) {
            scrollX = columnCount * cellWidth - viewWidth;
        } else if (scrollX < 0) {
            scrollX = 0;
        }
        
        scrollY += dy;
        if (scrollY > rowCount * cellHeight - viewHeight) {
            scrollY = rowCount * cellHeight - viewHeight;
        } else if (scrollY < 0) {
            scrollY = 0;
        }
    }
    
    public void paint(TextRenderer renderer) {
        paintItems(renderer, viewX, viewY, viewWidth, viewHeight);
    }

    /**
     * Each item is drawn in list order, so later items are painted on top of earlier ones. An
     * empty slot draws nothing.
     */
    public void paintItems(TextRenderer renderer, int x, int y, int w, int h) {
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) != null)
                ((TileMap)items.elementAt(i)).draw(renderer, x, y, w, h);
        }
    }

    public int getScrollY() {
        return scrollY;
    }
    
    /**
     * For a given screen position within an item, this method will
     * return the cell id at that position.
     * @param item the item id of the item whose tile map to use
     * @param x the X screen coordinate
     * @param y the Y screen coordinate
     * @return the tile id at the given screen coordinate
     */
    public int cellAtView(int item, int x, int y) {
        // Screen coordinates are turned into map coordinates by adding the current scroll offset
        // before the lookup.
        return cellAt(item, scrollX + x, scrollY + y);
    }
    
    /**
     * For a given cell of an item, this method will
     * return the cell id at that Location.
     * @param index the id of the item to operate on
     * @param col the col coordinate of the cell
     * @param row the row coordinate of the cell
     * @return the cell id at the given coordinate
     */
    public int itemCellAt(int index, int col, int row) {
        // Ids outside 1..items.size() and empty slots give -1 instead of throwing.
        if (index <= items.size() && index >= 1 && items.elementAt(index-1) != null)
            return ((TileMap)items.elementAt(index-1)).getTile(row, col);
        else
            return -1;
    }
    
    /**
     * For a given screen position within an item, this method will
     * return the cell id at that position.
     * @param index the id of the item to operate on
     * @param x the X screen coordinate
     * @param y the Y screen coordinate
     * @return the cell id at the given screen coordinate
     */
    public int cellAt(int index, int x, int y) {
        TileMap tm;
        int col;
        int row;
        // This uses the same 1-based id check as itemCellAt. An invalid id or an empty slot
        // returns -1 before any tile map is touched.
        if (index <= items.size() && index >= 1 && items.elementAt(index-1) != null)
            tm = (TileMap)items.elementAt(index-1);
        else
            return -1;
        
        // Integer division maps a pixel coordinate to its cell. Example: coordinate 37 with
        // 16-pixel tiles falls in cell 2.
        col = x / tm.tileWidth;
        row = y / tm.tileHeight;
        if (col >= tm.getWidth() || row >= tm.getHeight()) return -1;
        return itemCellAt(index, col, row);
    }
    

}
