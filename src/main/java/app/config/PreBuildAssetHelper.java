/*
 * Cuts a puzzle picture into jigsaw pieces using per-piece mask bitmaps, and rebuilds merged piece
 * groups from saved JSON. loadMaskPieces reads a JSON layout, decodes its mask image in
 * overlapping horizontal strips and yields MaskPiece crops scaled to the target size. The two
 * build methods load the picture at that same size, shape each piece with cutPieceBitmap and
 * maskPixels, and wrap it in a JigsawPiece. mergePuzzlePieces draws two pieces into one bitmap and
 * combines their ids; readPuzzlePieceListFromJSONArray replays saved groups through it, and
 * toJsonArray writes pieces back. The static density, set by captureDensity and cleared by
 * resetDensity, is forced onto each merge canvas once set.
 */
package app.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

import puzzle.piece.JigsawPiece;

public abstract class PreBuildAssetHelper
{
    /**
     * Density taken from a piece bitmap by captureDensity and forced onto each merge canvas in
     * mergePuzzlePieces; zero means none is captured yet, and resetDensity returns it to zero so
     * the next captureDensity call records a new value.
     */
    private static int density = 0;
    /**
     * Set on the first canvas density mismatch, so only that first one is logged as an error with
     * a stack trace and later ones go to the debug log.
     */
    private static boolean densityWarned = false;
    
    /**
     * Linear search for the piece whose getIds() string equals id ignoring case; returns -1 when
     * none does. A merged piece's ids string holds several ids, so a single id only finds a piece
     * whose ids string is exactly that id. Every element is cast to JigsawPiece.
     */
    private static int indexOfPieceId(ArrayList col, String id)
    {
        for (int index = 0; index < col.size(); index++)
        {
            JigsawPiece jigsawPiece = (JigsawPiece) col.get(index);
            if(jigsawPiece.getIds().equalsIgnoreCase(id))
            {
                return index;
            }
        }
        return -1;
    }

    /**
     * Cuts the picture into one JigsawPiece per mask entry at the puzzle rect's own size, with no
     * enlargement. Mask pieces and the picture are both loaded at prcPuzzleTR's width and height,
     * each piece bitmap is cut from the picture at the mask's position, and the list is optionally
     * shuffled.
     */
    public static ArrayList buildPuzzlePiecesSimple(Context context,String jsonPuzzlePath,String bitmapPuzzlePath, Rect prcBoardTR,Rect prcPuzzleTR, boolean shuffle, boolean randomRotate)
    {
        ArrayList pieces = new ArrayList();
        long startTime = (new Date()).getTime();
        int dstWidth = prcPuzzleTR.width();
        int dstHeight = prcPuzzleTR.height();
        int imageLeft = prcPuzzleTR.left;
        int imageTop = prcPuzzleTR.top;
        // Only the first element of getSampledSize's result is used, as the decode sample size.
        int inSampleSize = AppUtils.getSampledSize(context, bitmapPuzzlePath, dstWidth, dstHeight)[0];        
        // Under memory pressure a small sample size is at least doubled and raised to at least 3:
        // 1 becomes 3, 2 becomes 4, 3 becomes 6, while 4 or more is left as is.
        if(AppUtils.isLowMemory())
        {
        	if(inSampleSize >= 4)
            	{
        		;//keep it            		
            	}
            else
            {
            	inSampleSize = Math.max(inSampleSize*2, 3);
            }
        }
                
        // Mask positions and sizes come back already scaled to dstWidth by dstHeight, the same
        // size the picture is loaded at, so mp.left and mp.top index straight into where.
        ArrayList mpList = PreBuildAssetHelper.loadMaskPieces(context,jsonPuzzlePath, dstWidth, dstHeight);              
        Bitmap where = AppUtils.loadBitmapScaled(context, bitmapPuzzlePath, dstWidth, dstHeight, inSampleSize, Bitmap.Config.ARGB_8888);
                
        int rotation =0;
        // rotation stays 0 for every piece unless randomRotate is set; then each piece draws one
        // of 0, 90, 180 or 270 degrees from a generator seeded with the nanosecond clock.
        for(int i = 0; i < mpList.size(); i++) 
		{
			MaskPiece mp = (MaskPiece)mpList.get(i);
			
			if(randomRotate) 
			{
    			Random r = new Random(System.nanoTime());
				rotation = 90 * r.nextInt(4);
			}
			
	    	// The piece bitmap is mp.width by mp.height, its shape from the mask and its pixels
	    	// from where at mp.left, mp.top; the same offsets go to the JigsawPiece as its place
	    	// in the picture, and the edge flag is true only when edgePoint is 1.
	    	Bitmap upb = cutPieceBitmap(where, mp.bitmap, mp.left, mp.top, mp.width, mp.height);
	    	JigsawPiece puzzlePiece = new JigsawPiece(context, String.valueOf(mp.pieceId), mp.edgePoint == 1, prcBoardTR.width(), prcBoardTR.height(),upb,imageLeft,imageTop,mp.left,mp.top,rotation,mp.neighbourIds);
			pieces.add(puzzlePiece);
		}

        // Drops the list's references to the mask pieces once every piece is cut.
        mpList.clear();


        AppUtils.logInfo("PreBuildAssetHelper", "buildPuzzlePieces - > " + ((new Date()).getTime() - startTime));
		
        // Shuffling happens after all pieces are built, so it changes only list order, not
        // positions or rotations.
        if(shuffle) 
        {
        	long seed = System.nanoTime();
        	Collections.shuffle(pieces, new Random(seed));
        }
        
        // where is only the source for cutting; each piece holds its own bitmap made by
        // cutPieceBitmap, so the source is recycled here.
        if(where != null) 
        {
        	where.recycle();
    	}
        
        return pieces;
    }
    
    

    /**
     * Like buildPuzzlePiecesSimple, but cuts the pieces from a picture enlarged by a factor
     * between 1.0 and 1.4, maps each piece's size and position back into the puzzle rect, and can
     * put the top-left corner piece and its group ahead of the shuffled rest.
     */
    public static ArrayList buildPuzzlePiecesScaled(Context context,String jsonPuzzlePath,String bitmapPuzzlePath, Rect prcBoardTR,Rect prcPuzzleTR, boolean shuffle, boolean randomRotate)
    {

    	ArrayList leadPieces = new ArrayList();
    	ArrayList pieces = new ArrayList();
        long startTime = (new Date()).getTime();
    	// The scale is the board-to-puzzle ratio on the tighter axis, clamped to 1.2 to 1.4.
    	// Example: board 1200x900 and puzzle 1000x800 give 1.2 and 1.125, the minimum 1.125 is
    	// raised to 1.2, so the picture is cut at 1200x960.
    	float wScale = (1.0f * prcBoardTR.width()) / (1.0f * prcPuzzleTR.width());
        float hScale = (1.0f * prcBoardTR.height()) / (1.0f * prcPuzzleTR.height());
        float mScale = Math.min(wScale, hScale);        
        if(mScale < 1.2) 
        {
        	mScale = 1.2f;        	
        }
        if(mScale > 1.4)
        {
        	mScale = 1.4f;
        }        
        
        int imgDim[] = AppUtils.getImageSize(context, bitmapPuzzlePath);
        // When the enlarged size would pass the picture's own pixel size, the scale is recomputed
        // as puzzle size over image size on the looser axis and clamped to 1.0 to 1.4. Example: a
        // puzzle 1000 wide and an image 800 wide give 1.25 on that axis.
        if(Math.round(prcPuzzleTR.width() * mScale) > imgDim[0] || Math.round(prcPuzzleTR.height() * mScale) > imgDim[1])
        {
        	wScale = (1.0f * prcPuzzleTR.width()) / (1.0f * imgDim[0]);
            hScale = (1.0f * prcPuzzleTR.height()) / (1.0f * imgDim[1]);
            mScale = Math.max(wScale, hScale);
            if(mScale < 1.0) 
            {
            	mScale = 1.0f;
            }                        
            if(mScale > 1.4)
            {
            	mScale = 1.4f;
            }
        }        
        // dstWidth and dstHeight are the cutting size and fX, fY shrink it back. With 1000 by 800
        // at scale 1.2, dst is 1200 by 960 and fX = fY = 1000/1200, about 0.833.
        int dstWidth = Math.round(prcPuzzleTR.width() * mScale);
        int dstHeight = Math.round(prcPuzzleTR.height() * mScale);
        
        float fX = (1.0f * prcPuzzleTR.width() / (1.0f*dstWidth));
        float fY = (1.0f * prcPuzzleTR.height() / (1.0f*dstHeight));
        
        
        int imageLeft = prcPuzzleTR.left;
        int imageTop = prcPuzzleTR.top;
        
        
        
        // Under memory pressure a sample size below 3 is doubled, so 1 becomes 2 and 2 becomes 4;
        // 3 or more is left as is.
        int inSampleSize = AppUtils.getSampledSize(context, bitmapPuzzlePath, dstWidth, dstHeight)[0];

        if(AppUtils.isLowMemory())
        {
        	if(inSampleSize >= 3)
        	{
        		;//keep it            		
        	}
            else
            {
            	inSampleSize *= 2;
            }
        }
        
        ArrayList mpList = PreBuildAssetHelper.loadMaskPieces(context,jsonPuzzlePath, dstWidth, dstHeight);              
        Bitmap where = AppUtils.loadBitmapScaled(context, bitmapPuzzlePath, dstWidth, dstHeight, inSampleSize, Bitmap.Config.ARGB_8888);
                
     	// Corner-first ordering is used only while appUsageCounter is below 10 and the
     	// showTopLeftCornerFirst setting is true; the setting is read only when the counter check
     	// passes.
     	boolean showTopLeftPiecesFirst = SettingManager.getInstance(context).getInt("appUsageCounter", 0) < 10;
     	if(showTopLeftPiecesFirst)
     	{        		
     		showTopLeftPiecesFirst = SettingManager.getInstance(context).getBoolean("showTopLeftCornerFirst", false);
     	}
     	
     	        
        
        int rotation =0;        
        for(int i = 0; i < mpList.size(); i++) 
		{
			MaskPiece mp = (MaskPiece)mpList.get(i);
			
			if(randomRotate) 
			{
				long seed = System.nanoTime();
    			Random r = new Random(seed);
				rotation = 90 * r.nextInt(4);
			}
			
	    	// upb keeps the enlarged pixel size; only the width, height and position handed to
	    	// JigsawPiece are scaled down.
	    	Bitmap upb = cutPieceBitmap(where, mp.bitmap, mp.left, mp.top, mp.width, mp.height);
	    	
			int left,top,width,height;
			left = mp.left;
			top = mp.top;
			
			width = upb.getWidth();
			height = upb.getHeight();
	    	
			// piece size and position are mapped back from the scaled image to the puzzle rect
			if(fX != fY || fY != 1.0f)
			{
				
				// The added 0.5 before rounding rounds sizes up: a 120 pixel wide cut at fX 0.833
				// gives 100.0 plus 0.5, which Math.round makes 101. Positions are rounded without
				// it, so 240 becomes 200.
				width = Math.round(upb.getWidth() *fX + .5f);
				height = Math.round(upb.getHeight() *fY + .5f);
								
				left = Math.round(mp.left * fX);
				top = Math.round(mp.top * fY);
			}
			
	    	// Built from the unscaled mask offsets and the enlarged bitmap size, added to the
	    	// puzzle rect's top-left, so it spans the piece's footprint in the enlarged picture.
	    	Rect prcPieceTR = new Rect();
	    	prcPieceTR.left = imageLeft + mp.left;
	    	prcPieceTR.top = imageTop + mp.top;
	    	
	    	prcPieceTR.right = prcPieceTR.left + upb.getWidth();
	    	prcPieceTR.bottom = prcPieceTR.top + upb.getHeight();
	    	
	    	
	    	
	    	// A piece goes to leadPieces when it is an edge piece at mask position 0,0, or an edge
	    	// piece whose id is in the first lead piece's getIdList(). Pieces are visited in mask
	    	// order, so one visited before the corner piece cannot be picked by the second test.
	    	if(showTopLeftPiecesFirst && ((mp.edgePoint == 1 && mp.left == 0 && mp.top == 0) || (mp.edgePoint == 1 && leadPieces.size() > 0 && ((JigsawPiece)leadPieces.get(0)).getIdList().contains(mp.pieceId))))
	    	{	    		
	    		JigsawPiece puzzlePiece = new JigsawPiece(context, String.valueOf(mp.pieceId), mp.edgePoint == 1, prcBoardTR.width(), prcBoardTR.height(),upb,imageLeft,imageTop,left,top,rotation,mp.neighbourIds,width,height,prcPieceTR);
	    		leadPieces.add(puzzlePiece);
	    	}
	    	else
	    	{
	    		
				JigsawPiece puzzlePiece = new JigsawPiece(context, String.valueOf(mp.pieceId), mp.edgePoint == 1, prcBoardTR.width(), prcBoardTR.height(),upb,imageLeft,imageTop,left,top,rotation,mp.neighbourIds,width,height,prcPieceTR);
		    	pieces.add(puzzlePiece);
	    	}
		    	
			
	    	
		}

        mpList.clear();


        AppUtils.logInfo("PreBuildAssetHelper", "buildPuzzlePieces - > " + ((new Date()).getTime() - startTime));
		
        // Only the non-lead pieces are shuffled; lead pieces are then inserted at the front in the
        // order they were found.
        if(shuffle) 
        {
        	long seed = System.nanoTime();
        	Collections.shuffle(pieces, new Random(seed));
        }
        if(leadPieces.size() > 0)
        {
        	pieces.addAll(0, leadPieces);
        }
        
        if(where != null) 
        {
        	where.recycle();
    	}
        
        return pieces;
    }

    
    /**
     * After this the next captureDensity call records a new density; until then merges force no
     * density.
     */
    public static void resetDensity()
    {
    	density = 0;
    }
    
    /**
     * Fills target row by row with image pixels starting at left, top, cut and shaded by the mask
     * pixel at the same spot. mask is read at target's width, and image rows past its bottom are
     * skipped so those target rows keep what they held.
     */
    private static Bitmap maskPixels(Bitmap mask, Bitmap image, Bitmap target, int left, int top) 
	{
		int width = target.getWidth();
		int height = target.getHeight();

		if (width == 0 || height == 0) 
		{
			return target;
		}

		// Row buffers are reused for every row, so each pass holds one row of mask and image at a
		// time instead of whole bitmaps.
		int[] maskRow = new int[width];
		int[] imageRow = new int[width];

		for (int i = 0; i < height; i++) 
		{
			mask.getPixels(maskRow, 0, width, 0, i, width, 1);
			// Rows beyond the image bottom are skipped, not stopped at, so each later row is
			// checked against the same limit.
			if(i + top  < image.getHeight()) 
			{
				// When the piece reaches the image's right side, width is cut to what remains, and
				// that width also holds for every later row. Example: image 500 wide, left 450 and
				// target 80 wide give width 50. A width of zero or less means nothing lies inside
				// the image, and target returns as it is.
				if(left + width >= image.getWidth())	
				{
					width = image.getWidth() - left;
				}
				
				if(width <= 0) 
				{
					return target;
				}
				
				image.getPixels(imageRow, 0, width, left, i + top, width, 1);
			}
			else
			{
				continue;
			}
			
			for (int j = 0; j < width; j++) 
			{
			    // opaque black mask pixels keep the image pixel, transparent ones cut it out,
			    // the rest shade it by the mask's green or blue share
			    if(maskRow[j] == Color.BLACK || maskRow[j] == -16513273)
			    {
				    ;//keep it
			    }
			    else
			    {
				    if(maskRow[j] == Color.TRANSPARENT) 
				    {
					    imageRow[j] = Color.TRANSPARENT;
				    }
				    else 
				    {
					    // Example: a mask pixel with green 120 and blue 30 lifts each image
					    // channel by 20; green 30 and blue 120 lowers each by 20; equal green and
					    // blue keep the colour but still take the mask's alpha.
					    float shadeDivisor = 6.0f;
                        int alpha = Color.alpha(maskRow[j]);
                        if(alpha == 0)
                        {
                            imageRow[j] = Color.TRANSPARENT;
                        }
                        else
                        {
                            int maskGreen = Color.green(maskRow[j]);
                            int maskBlue = Color.blue(maskRow[j]);
                            int red = Color.red(imageRow[j]);
                            int green = Color.green(imageRow[j]);
                            int blue = Color.blue(imageRow[j]);
                            if(maskGreen > maskBlue)
                            {
                                int shift = (int)(maskGreen / shadeDivisor);
                                red += shift;
                                green += shift;
                                blue += shift;

                            }
                            else
                            {
                                if(maskBlue > maskGreen)
                                {
                                    int shift = (int)(maskBlue / shadeDivisor);
                                    red -= shift;
                                    green -= shift;
                                    blue -= shift;
                                }
                            }

                            // Each channel is clamped to 0 to 255 because the shift can push it
                            // past either end.
                            if(red > 255) red = 255;
                            if(red < 0) red = 0;
                            if(green > 255) green = 255;
                            if(green < 0) green = 0;
                            if(blue > 255) blue = 255;
                            if(blue < 0) blue = 0;

                            imageRow[j] = Color.argb(alpha, red, green, blue);
                        }
				    }
				
			    }
				
			}
			// Written at the possibly clipped width, so columns past the image edge keep what
			// target held.
			target.setPixels(imageRow, 0, width, 0, i, width, 1);
		}

		return target;
	}
    
    /**
     * Makes a new ARGB_8888 bitmap of the piece's size and fills it through maskPixels, with left
     * and top as the piece's offset into imgBmp; maskBmp must be at least width by height for its
     * rows to be read. Timing is logged only when logging is enabled.
     */
    private static Bitmap cutPieceBitmap(Bitmap imgBmp,Bitmap maskBmp,int left,int top,int width,int height) 
	{
		Bitmap puzzleBitmap = null;

		puzzleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		long startTime = (new Date()).getTime();
		puzzleBitmap = maskPixels(maskBmp, imgBmp, puzzleBitmap, left, top);
		long endTime = (new Date()).getTime();
		if(AppUtils.isLogEnabled())
		{
			AppUtils.logInfo("PreBuildAssetHelper", "cutImageViaMaskSection -> " + (endTime - startTime));
		}


		return puzzleBitmap;
	}
    
    /**
     * Loads every piece mask for a landscape target. The JSON gives the mask image name, a row
     * count, a reference width and height, and per piece its id, place x, y in the mask image,
     * placement xc, yc, size w, h, an optional ep and an optional n neighbour list. The mask image
     * is decoded in overlapping horizontal strips, each piece is cropped from a strip that fully
     * holds it, and, when the target differs from the reference, the crop is scaled and its
     * placement mapped by sx and sy.
     */
    @SneakyThrows
    private static ArrayList<MaskPiece> loadMasksLandscape(Context context, String name, int width, int height)  
    {
        ArrayList mpList = new ArrayList();

        // Any JSONException from reading the layout is rethrown unchecked through @SneakyThrows.
        JSONObject obj = AppUtils.readJsonAsset(context, name, "MASK_ASSET_PASSWORD");  
        JSONArray pieces = obj.getJSONArray("pieces");
        String m = obj.getString("maskImages");
        int rc = obj.getInt("rowCount");
        int rw = obj.getInt("width");
        int rh = obj.getInt("height");
        // sx and sy map reference coordinates to the target: a reference 2000 wide and a target
        // 1000 wide give sx 0.5.
        float sx = (width * 1.0f) / (rw * 1.0f);
        float sy = (height * 1.0f) / (rh * 1.0f);
        
        int rowWidth, rowHeight, maskHeight, rowSpace, area;
        int rii;
        
        // Only products with the first element are used: first times second gives the strip width,
        // first times third the total mask height.
        int dim[] = AppUtils.getSampledSize(context, m, width, height);
        
        rowWidth = dim[0] * dim[1];
        maskHeight = dim[0] * dim[2];
        // rowHeight splits the mask height evenly over rc strips, and rowSpace = rc * 3 / 2 in
        // integer math is how far each strip reaches above its even share. Example: mask 1600 high
        // and rc 8 give rowHeight 200 and rowSpace 12.
        rowHeight = Math.round(maskHeight / (rc*1.0f));
        rowSpace = rc * 3 / 2;
        
              
        // without memory pressure the mask is decoded in half as many, taller strips
        if(!AppUtils.isLowMemory() && rc > 10) 
        {
        	// rowSpace keeps the value from the original count. Example: rc 20 and rowHeight 100
        	// become 10 strips of 200, still with rowSpace 30.
        	rc = Math.round(rc/2.0f);        	
        	rowHeight = rowHeight*2;
        	
        }
        
        
        AppUtils.logDebug("PreBuildAssetHelper", "loadMasksLand rc:" + rc + " sx:" + sx + " tw:" + width + " mw:" + rw + " msw:" + rowWidth);
             
        
        Bitmap tmpb = null;
        for(int i = 0; i < rc; i++) 
        {
        	// Strip i spans from i*rowHeight - rowSpace down to (i+1)*rowHeight, cut off at
        	// maskHeight; strip 0 starts at 0. With rowHeight 200 and rowSpace 12, strip 1 is 188
        	// to 400 and strip 2 is 388 to 600, so a piece crossing a boundary by up to 12 pixels
        	// still fits the next strip.
        	rii = (i == 0 ? 0 : ( i * rowHeight) - rowSpace);
        	area = rii + rowHeight + rowSpace;
        	if(area > maskHeight) 
        	{
        		area = maskHeight;
        	}        			
        	
        	
        	Rect prc = new Rect(0, rii, rowWidth, area);
        	
        	// A strip starting below the mask ends the loop early.
        	if(rii > maskHeight) 
        	{
        		break;
        	}
        	// Only this strip is decoded, at full resolution, so its pixel rows are offset by rii
        	// from mask coordinates.
        	tmpb = AppUtils.decodeBitmap(context, m, 1, prc, Bitmap.Config.ARGB_8888);
        	
            for(int ci = 0; ci < pieces.length(); ci++)          
            {
            	int pieceId = ((JSONObject)pieces.get(ci)).getInt("id");
                int x = ((JSONObject)pieces.get(ci)).getInt("x");
                int y = ((JSONObject)pieces.get(ci)).getInt("y");
                int xc = ((JSONObject)pieces.get(ci)).getInt("xc");
                int yc = ((JSONObject)pieces.get(ci)).getInt("yc");
                int w = ((JSONObject)pieces.get(ci)).getInt("w");
                int h = ((JSONObject)pieces.get(ci)).getInt("h");
                int fEdgePoint = ((JSONObject)pieces.get(ci)).optInt("ep", -1);
                JSONArray nArray = ((JSONObject)pieces.get(ci)).optJSONArray("n");
                
                Rect r1 = new Rect(x, y, x + w, y + h);
                // A piece is taken only from a strip whose rect fully contains its mask rect, and
                // its crop row inside the strip bitmap is y - rii.
                if(prc.contains(r1))  
                {
                	Bitmap f = Bitmap.createBitmap(tmpb, x, y - rii, w, h);
                    // Sizes get plus 0.5 before rounding, placements don't; the placement is then
                    // clamped to 0 and, for a positive target size, pulled back so xc + w and yc +
                    // h don't pass width and height. Example: sx 0.5, w 101 and xc 1900 give w 51
                    // and xc 950; with width 980, xc becomes 929.
                    if(sx != sy || sy != 1.0f)
                    {
                        w = Math.round(w * sx + 0.5f);
                        h = Math.round(h * sy + 0.5f);

                        xc = Math.round(xc * sx);
                        yc = Math.round(yc * sy);
                        
                        if(xc < 0) 
                        {
                        	xc = 0;
                        }
                        if(yc < 0) 
                        {
                        	yc = 0;
                        }
                        
                        if(xc + w > width && width > 0)
                        {
                        	xc = width - w;
                        	
                        }
                        if(yc + h > height && height > 0)
                        {
                        	yc = height - h;
                        }
                        
                        f = AppUtils.scaleBitmap(f, w, h);                
                    }
                    
                                        
                    // Debug output is limited to the first four pieces of the first two strips.
                    if(i < 2 && ci < 4) 
                    {
                    	AppUtils.logDebug("PreBuildAssetHelper", "loadMasksLand loop cw:" + w + " sx:" + sx + " tw:" + width + " mw:" + rw + " ri:" + i);
                    }   
                    MaskPiece mpi = new MaskPiece(pieceId, xc, yc, w, h, fEdgePoint, nArray, f);
                	mpList.add(mpi);	            	
                   
                }
                
                               
            }
            
            // Each strip is recycled before the next is decoded, so one strip is held at a time
            // while the crops made from it stay in mpList.
            if(tmpb != null) 
            {
            	tmpb.recycle();
            }            
        }
        
        if(tmpb != null) 
        {
        	tmpb.recycle();
        }  
        
        return mpList;
    }
    
    /**
     * Same strip-wise loading as loadMasksLandscape, but loadMaskPieces passes the target with
     * width and height swapped, so width here is the portrait height; each loaded piece is then
     * turned a quarter clockwise with rotate(height), landing in the portrait frame.
     */
    @SneakyThrows
    private static ArrayList<MaskPiece> loadMasksPortrait(Context context, String name, int width, int height)  
    {
        ArrayList mpList = new ArrayList();

        
        JSONObject obj = AppUtils.readJsonAsset(context, name, "MASK_ASSET_PASSWORD");  
        JSONArray pieces = obj.getJSONArray("pieces");
        String m = obj.getString("maskImages");
        int rc = obj.getInt("rowCount");
        
        int rw =  obj.getInt("width");
        int rh =  obj.getInt("height");
                   
        
        float sx = (width * 1.0f) / (rw * 1.0f);
        float sy = (height * 1.0f) / (rh * 1.0f);
        
        int rowWidth, rowHeight, maskHeight, rowSpace, area;
        int rii;
        

        
        int dim[] = AppUtils.getSampledSize(context, m, width, height);        
        rowWidth = dim[0] * dim[1];
        maskHeight = dim[0] * dim[2];
        rowHeight = Math.round(maskHeight / (rc*1.0f));
        rowSpace = rc * 3 / 2;
        
        
        // without memory pressure the mask is decoded in half as many, taller strips
        if(!AppUtils.isLowMemory() && rc > 10)
        {
        	rc = Math.round(rc/2.0f);        	
        	rowHeight = rowHeight*2;
        	
        }
        
        
        
        AppUtils.logDebug("PreBuildAssetHelper", "loadMasksPort rc:" + rc + " sx:" + sx + " tw:" + width + " mw:" + rw + " msw:" + rowWidth);
    
        
        Bitmap tmpb = null;
        for(int i = 0; i < rc; i++) 
        {        	       	
        	rii = (i == 0 ? 0 : ( i * rowHeight) - rowSpace);
        	area = rii + rowHeight + rowSpace;
        	if(area > maskHeight) 
        	{
        		area = maskHeight;
        	}        			
        	
        	
        	Rect prc = new Rect(0, rii, rowWidth, area);
        	
        	if(rii > maskHeight) 
        	{
        		break;
        	}
        	tmpb = AppUtils.decodeBitmap(context, m, 1, prc, Bitmap.Config.ARGB_8888);

            for(int ci = 0; ci < pieces.length(); ci++)
            {
            	int pieceId = ((JSONObject)pieces.get(ci)).getInt("id");
                int x = ((JSONObject)pieces.get(ci)).getInt("x");
                int y = ((JSONObject)pieces.get(ci)).getInt("y");
                int xc = ((JSONObject)pieces.get(ci)).getInt("xc");
                int yc = ((JSONObject)pieces.get(ci)).getInt("yc");
                int w = ((JSONObject)pieces.get(ci)).getInt("w");
                int h = ((JSONObject)pieces.get(ci)).getInt("h");
                int fEdgePoint = ((JSONObject)pieces.get(ci)).optInt("ep", -1);
                JSONArray nArray = ((JSONObject)pieces.get(ci)).optJSONArray("n");
                
                Rect r1 = new Rect(x, y, x + w, y + h);
                
                
                if(prc.contains(r1))  
                {
                	Bitmap f = Bitmap.createBitmap(tmpb, x, y - rii, w, h);
                    if(sx != sy || sy != 1.0f)
                    {

                        w = Math.round(w * sx + 0.5f);
                        h = Math.round(h * sy + 0.5f);

                        xc = Math.round(xc * sx);
                        yc = Math.round(yc * sy);
                             
                        if(xc < 0) 
                        {
                        	xc = 0;
                        }
                        if(yc < 0) 
                        {
                        	yc = 0;
                        }
                        
                        if(xc + w > width && width > 0)
                        {
                        	xc = width - w;                        	
                        }
                        if(yc + h > height && height > 0)
                        {
                        	yc = height - h;
                        }
                        
                        
                        f = AppUtils.scaleBitmap(f, w, h);
                    }
                    
                    if(i < 2 && ci < 4) 
                    {
                    	AppUtils.logDebug("PreBuildAssetHelper", "loadMasksPort loop cw:" + w + " sx:" + sx + " tw:" + width + " mw:" + rw + " ri:" + i);
                    }   
                         
                    MaskPiece mpi = new MaskPiece(pieceId, xc, yc, w, h, fEdgePoint, nArray, f);
                    // Runs after the scaling and clamping, because rotate swaps width and height
                    // and uses top and height in landscape terms.
                    mpi.rotate(height); 
                	mpList.add(mpi);
	            	                   
                }               
            }
            
            if(tmpb != null) 
            {
            	tmpb.recycle();
            }            
        }
        if(tmpb != null) 
        {
        	tmpb.recycle();
        } 
        
        return mpList;
    }
    
    /**
     * A target wider than tall uses the landscape loader; a square or tall one goes to the
     * portrait loader with width and height swapped.
     */
    private static ArrayList<MaskPiece> loadMaskPieces(Context context, String name, int width, int height)  
    {
    if(width > height) 
    {
            return loadMasksLandscape(context, name, width, height);
    }
    else
    {
            return loadMasksPortrait(context, name, height, width);
    }

    }
    

    

  
 
    /**
     * One piece mask as loaded: placement and size in target pixels, the ep value (1 marks an edge
     * piece where it is read), its neighbour ids and the cropped mask bitmap.
     */
    private static class MaskPiece 
	{
		private int left = 0;
		private int top = 0;
		private int width = 0;
		private int height = 0;
		private final int edgePoint;
		private final int pieceId;
		/**
		 * Filled from the JSON n array in order; entries that are not integers become -1, and a
		 * missing array leaves it empty.
		 */
		private final ArrayList neighbourIds;
		/**
		 * The mask crop, replaced by a rotated copy when rotate is called.
		 */
		private Bitmap bitmap = null;

        public MaskPiece(int id, int l, int t, int w, int h,int p,JSONArray n,Bitmap b) 
		{
			this.pieceId = id;
			this.left = l;
			this.top = t;
			this.width = w;
			this.height = h;
			this.edgePoint = p;

			neighbourIds = new ArrayList();
			if(n != null)
			{
				for(int i = 0; i < n.length(); i++) 
				{
					int neighbourId = n.optInt(i,-1);
					neighbourIds.add(i,neighbourId);
				}		
			}
			

			bitmap = b;
			
		}

        // turns the piece a quarter clockwise inside a container of the given height
        public void rotate(int dim) 
		{
			// Clockwise quarter turn of the rect: the new left is the gap between the rect's
			// bottom and the container's bottom, the new top is the old left, and width and height
			// swap. Example: container 600 high, piece at 100,50 sized 80x120 becomes left 430,
			// top 100, size 120x80.
			int maskLeft = dim - top - height;
			int maskTop = left;
			
			this.left = maskLeft;
			this.top = maskTop;
			
			int tmpW = width;
			
			width = height;
			height = tmpW;
			
			bitmap = AppUtils.rotateBitmap(bitmap, 90);
		}
		
		
	}

    /**
     * Smallest rect covering both a and b, built from their edges alone, so an empty rect still
     * pulls the bounds toward its coordinates.
     */
    private static Rect unionRect(Rect a, Rect b)
    {
        Rect u = new Rect();
        u.left = Math.min(a.left, b.left);
        u.top = Math.min(a.top, b.top);
        u.right = Math.max(a.right, b.right);
        u.bottom = Math.max(a.bottom, b.bottom);
        return u;
    }
    
    /**
     * Reads a '|' separated id string into a set of Integers in first-seen order; tokens are
     * trimmed, ones that are not numbers are skipped and repeats collapse. Example: "3|7| x|3"
     * gives {3, 7}; null or blank gives an empty set.
     */
    private static Set parseIdSet(String ids) 
	{
		Set result = new LinkedHashSet();
		
		if(ids == null) 
		{
			return result;
		}
		
		if(ids.trim().isEmpty()) 
		{
			return result;
		}

		String[] tokens = ids.split("\\|");
		for(String token : tokens) 
		{
			try
			{
				result.add(Integer.parseInt(token.trim()));
			}
			catch(NumberFormatException e)
			{
				// skip bad id
			}
		}
		return result;
	}
	
    /**
     * Inverse of parseIdSet: {3, 7} gives "3|7"; null or empty gives "".
     */
    private static String joinIdSet(Set ids) 
	{
		if(ids == null || ids.size() == 0) 
		{
			return "";
		}


		StringBuilder sb = new StringBuilder();
		Iterator it = ids.iterator();
		while(it.hasNext()) 
		{
			sb.append(it.next());
			if(it.hasNext()) 
			{
				sb.append("|");
			}
		}
		return sb.toString();
	}

    /**
     * Ids from both lists, left first, in first-seen order without repeats, leaving out any in
     * skipIds. Example: left [3, 5], right [1, 4] and skip {1, 2, 3} give [5, 4]. Elements must be
     * Integer and skipIds must not be null.
     */
    private static ArrayList mergeIdsExcluding(ArrayList leftIds, ArrayList rightIds, Set skipIds) 
	{
		Set merged = new LinkedHashSet();
		
		if(leftIds != null) 
		{
			for(Object id : leftIds) 
			{
				int pid = ((Integer)id).intValue();
				if(!skipIds.contains(pid)) 
				{
					merged.add(pid);
				}
			}
		}
		
		if(rightIds != null) 
		{
			for(Object id : rightIds) 
			{
				int pid = ((Integer)id).intValue();
				if(!skipIds.contains(pid)) 
				{
					merged.add(pid);
				}
			}
		}
		
		return new ArrayList(merged);
	}
    
    /**
     * Joins two pieces into one JigsawPiece whose bitmap holds both images, laid out by their snap
     * rects, then calls clearBitmaps on both sources. match only turns on the debug log lines.
     */
    public static JigsawPiece mergePuzzlePieces(Context context, JigsawPiece pp1, JigsawPiece pp2, boolean match)
    {
	int puzzleWidth = pp1.getBoardWidth();
	int puzzleHeight = pp1.getBoardHeight();
	Rect originUnion = unionRect(pp1.getOriginRect(), pp2.getOriginRect());
	Rect snapUnion = unionRect(pp1.getSnapRect(), pp2.getSnapRect());
	int originWidth = originUnion.width();
	int originHeight= originUnion.height();		
	int snapWidth = snapUnion.width();
	int snapHeight = snapUnion.height();
	// Offsets place each piece inside the snap union. Example: snap rects 100,50 to 200,150 and
	// 180,50 to 280,150 give a 180x100 union, offW1 0 and offW2 80.
	int offW1 = pp1.getSnapRect().left - snapUnion.left;
	int offW2 = pp2.getSnapRect().left - snapUnion.left;
	int offH1 = pp1.getSnapRect().top - snapUnion.top;
	int offH2 = pp2.getSnapRect().top - snapUnion.top;
	int mergedLeft,mergedTop;
        // A locked piece pins the group to the origin union's top-left; otherwise the group goes
        // to the upper-left of the two current positions.
        if(pp1.isLocked() || pp2.isLocked())
        {
        	mergedLeft = originUnion.left;
    		mergedTop = originUnion.top;
        }
        else
        {
        	mergedLeft = Math.min(pp1.getLeft(), pp2.getLeft());
    		mergedTop = Math.min(pp1.getTop(), pp2.getTop());
        }
        int mergedOriginX = Math.min(pp1.getOriginX(), pp2.getOriginX());
        int mergedOriginY = Math.min(pp1.getOriginY(), pp2.getOriginY());
        Bitmap mergedBitmap = null;
        
        boolean reusePP1 = false;
        boolean reusePP2 = false;
	// When one piece's origin rect already equals the union, its bitmap becomes the canvas and
	// only the other piece is drawn into it; pp1 is checked first. Otherwise a new snapWidth by
	// snapHeight bitmap is made.
	if(pp1.getOriginRect().equals(originUnion))
        {
            reusePP1 = true;
            mergedBitmap = pp1.getBitmap();
	    if(match)
	    {
                AppUtils.logDebug("PreBuildAssetHelper", "mergePuzzlePieces reusing pp1 width: " + originWidth + " height: " + originHeight);
            }  
        }
        else
        {
      		if(pp2.getOriginRect().equals(originUnion))
      		{
      			reusePP2 = true;
                mergedBitmap = pp2.getBitmap();
                if(match)
                {
                    AppUtils.logDebug("PreBuildAssetHelper", "mergePuzzlePieces reusing pp2 width: " + originWidth + " height: " + originHeight);
                }  
      		}
      		else
      		{
      			//not reusing none.
      			if(match)
      			{
      				AppUtils.logDebug("PreBuildAssetHelper", "mergePuzzlePieces not reusing width: " + originWidth + " height: " + originHeight);
      			}  
      		}
        }

        if(mergedBitmap == null)
        {
            mergedBitmap = Bitmap.createBitmap(snapWidth, snapHeight, Bitmap.Config.ARGB_8888);
        }
        
  		Canvas c = new Canvas(mergedBitmap);

        // Once a density is captured, a canvas whose density differs is set to it before drawing.
        // Any exception here is logged and drawing goes on.
        if(density > 0)
        {
            int oldDensity;
            try
            {
                oldDensity = c.getDensity();
                if(density != oldDensity)
                {
                    String msg = "Invalid canvas density, old: " + Integer.toString(c.getDensity()) + " new: " + Integer.toString(density);

                    if(densityWarned)
                    {
                        AppUtils.logDebug("PreBuildAssetHelper", msg);
                    }
                    else
                    {
                        densityWarned = true;
                        AppUtils.logError("PreBuildAssetHelper", msg, new Exception("PreBuildAssetHelper -> mergePuzzlePieces"));
                    }

                    c.setDensity(density);
                }

            }
            catch(Exception e)
            {
                AppUtils.logException(e);
            }
        }
        
		

		
		// Paint setup
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setDither(true);
		
		// A reused bitmap already holds its own image, so only the other one is drawn, each at its
		// offset in the snap union.
		if(!reusePP1)
		{
			c.drawBitmap(pp1.getBitmap(), offW1, offH1, paint);
		}
		if(!reusePP2)
		{
			c.drawBitmap(pp2.getBitmap(), offW2, offH2, paint);
		}
		// Called only after both draws, since the source bitmaps are read above; the piece whose
		// bitmap was reused passes false, the other true.
		pp1.clearBitmaps(!reusePP1);
		pp2.clearBitmaps(!reusePP2);
		

	
		// The merged ids are every id of both pieces; the id list keeps only ids from both
		// getIdList() results that are not members of the merged group.
		Set targetIds = parseIdSet(pp1.getIds() + "|" + pp2.getIds());
		ArrayList targetIdList = mergeIdsExcluding(pp1.getIdList(), pp2.getIdList(), targetIds);
		String strIds = joinIdSet(targetIds);

        // The new piece takes the origin union's size, the snap union and the position chosen
        // above.
        JigsawPiece merge = new JigsawPiece(context, strIds, puzzleWidth, puzzleHeight, mergedBitmap, mergedLeft, mergedTop, mergedOriginX, mergedOriginY, originWidth, originHeight, snapUnion, targetIdList);

        merge.expandBoundsTo(pp1.getBoundingRect(), pp2.getBoundingRect());
        // Edge and locked flags are true if either piece has them; the rotation is taken from pp1
        // alone.
        merge.setEdge(pp1.isEdge()|pp2.isEdge());
        merge.setLocked(pp1.isLocked()|pp2.isLocked());
        merge.setRotation(pp1.getRotation());

		return merge;
	}

    /**
     * Rebuilds saved piece groups from JSON. Each object gives left, top, a '|' separated ids
     * string, locked and angle; the listed pieces are found in puzzlePieces, reset to their origin
     * positions and merged one by one into a single piece. Each merged-in piece is removed from
     * puzzlePieces while the first one found stays there. A null or empty array or piece list
     * gives an empty result.
     */
    public static ArrayList readPuzzlePieceListFromJSONArray(Context context,JSONArray puzzleArray, ArrayList puzzlePieces,Rect prcBoardTR) throws JSONException
    {
        long startTime = (new Date()).getTime();
        ArrayList list = new ArrayList();

        if(puzzleArray != null && puzzleArray.length() > 0 && puzzlePieces != null && puzzlePieces.size() > 0)
        {

            for(int i = 0; i < puzzleArray.length(); i++)
            {

            	JSONObject puzzleObject = puzzleArray.optJSONObject(i);               
                
                int left = puzzleObject.getInt("left");
    			int top = puzzleObject.getInt("top");   			
                String pids = puzzleObject.getString("ids");
                boolean locked = puzzleObject.getBoolean("locked"); 
                int angle = puzzleObject.getInt("angle");  
                              
                // Empty tokens and ids with no piece in puzzlePieces are skipped; if none match,
                // the object adds nothing.
                String ids[] =	pids.split("\\|");
                
                JigsawPiece pp1 = null;
                
                //merge
    			for(int i1 = 0; i1 < ids.length; i1++) 
    			{
    				String id = ids[i1];
    				
    				if(id != null && id.length() > 0) 
    				{
    					int index2 = indexOfPieceId(puzzlePieces,id);
    					if(index2 > -1) 
    					{
    						if(pp1 == null) 
    						{
    							pp1 = (JigsawPiece)puzzlePieces.get(index2);
    							// Every member is moved to its origin before merging, so the
    							// merged piece starts from the members' places in the finished
    							// picture.
    							pp1.setLeft(pp1.getOriginX());
    							pp1.setTop(pp1.getOriginY());
    							
    						}
    						else 
    						{
    							JigsawPiece pp2 = (JigsawPiece)puzzlePieces.get(index2);
    							pp2.setLeft(pp2.getOriginX());
    							pp2.setTop(pp2.getOriginY());

    							// match false keeps the merge logs quiet; the result replaces pp1
    							// and becomes the base for the next id.
    							pp1 = mergePuzzlePieces(context,pp1, pp2, false);

    							puzzlePieces.remove(index2);
    						}
    						
    					}
    						
    				}

    			}
    			
    			if(pp1 != null)
	            {

                    // Only unlocked groups take the saved angle and position; locked ones keep the
                    // origin position set before merging.
                    if(locked == false)
                    {
                        if(prcBoardTR != null)
                        {
                            int raw_width = prcBoardTR.width();
                            int raw_height = prcBoardTR.height();

                            int w = pp1.getPieceWidth();
                            int h = pp1.getPieceHeight();
                            // Right and bottom come from the saved position before the left and
                            // top clamps. Example: board 1000 wide, group 150 wide, saved left 900
                            // gives right 1050, so left becomes 850; saved left -20 becomes 0.
                            int iRight = left + w;
                            int iBottom = top + h;


                            // keep the piece inside the board
                            if(raw_height > 0 && raw_width > 0)
                            {
                                                                                           
                                if(left < 0)
                                {
                                    left = 0;
                                }
                                if(top < 0)
                                {
                                    top = 0;
                                }

                                if(raw_width != -1 && iRight >= raw_width)
                                {
                                    left = raw_width - w;
                                }

                                if(raw_height != -1 && iBottom >= raw_height)
                                {
                                    top = raw_height - h;
                                }

                            }



                        }
                        else
                        {
                            // Without a board rect the group is placed at 0,0.
                            left = 0;
                            top = 0;
                        }


                        // Rotation is applied before the position is set.
                        pp1.applyRotation(angle);
                        pp1.setLeft(left);
                        pp1.setTop(top);
                        pp1.setLocked(false);


                    }
                    else
                    {
                        pp1.setLocked(true);

                    }



		    		
                    // Compares against groups already rebuilt in this call, and only the first hit
                    // counts. If an existing item matchesIds the new one, the new one is dropped;
                    // if only the new one matchesIds an existing item, the new one is added and
                    // that item removed.
                    JigsawPiece dupPP = null;
		    		boolean found = false;
		            // Duplicated? An exact duplicate is skipped, an ALT match is replaced by the new piece.
		            for(Object temp: list)
		            {
		            	JigsawPiece piece = (JigsawPiece)temp;

		            	if(piece.matchesIds(pp1))
		            	{
		            		found = true;
                            AppUtils.logDebug("PreBuildAssetHelper", "readPuzzlePieceListFromJSONArray -> duplicated item!");
		            		break;
		            	}
		            	
		            	if(pp1.matchesIds(piece))
		            	{
		            		dupPP = piece;
                            AppUtils.logDebug("PreBuildAssetHelper", "readPuzzlePieceListFromJSONArray -> duplicated item ALT!");
		            		break;
		            	}
		            }
		            
		            
		            if(!found)
		            {
		                list.add(pp1);
                        if(dupPP != null)
                        {
                        	list.remove(dupPP);
                        }
		            }

	            
    			
    			}
    			

            }

        }


        AppUtils.logInfo("PreBuildAssetHelper", "readPuzzlePieceListFromJSONArray - > " + ((new Date()).getTime() - startTime)+ " items: " + list.size());
        return list;
    }

    /**
     * Serializes each piece with toJson in list order; null or empty input gives an empty array.
     */
    public static JSONArray toJsonArray(ArrayList pieces)  throws JSONException
    {

        JSONArray pieceArray = new JSONArray();

        if(pieces != null && pieces.size() > 0)
        {

            for(Object item :pieces)
            {

                pieceArray.put(((JigsawPiece)item).toJson());
            }
        }

        return pieceArray;
    }

    /**
     * Records a piece bitmap's density once, only on API level 29 or higher and while none is
     * recorded; a null piece or bitmap is ignored and any exception is logged.
     */
    public static void captureDensity(JigsawPiece pp)
    {
        try
        {
            if(density <= 0 && pp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pp.getBitmap() != null)
            {
                density = pp.getBitmap().getDensity();
            }
        }
        catch(Exception e)
        {
            AppUtils.logException(e);
        }

    }

    
}
