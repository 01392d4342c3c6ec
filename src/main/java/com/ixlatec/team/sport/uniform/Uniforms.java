/*
 * Wraps queries and writes on the "uniform" table, and builds colored swatch images for uniforms.
 * Every call goes through the helper returned by getDatabaseHelper for the given context. The
 * cursor reads all sort by name ascending. Insert, update and delete pass straight to helper
 * methods and return their results. getColorBitmap keeps one generated bitmap per color in a
 * static map, so repeated requests for the same color share one Bitmap object.
 */
package com.ixlatec.team.sport.uniform;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.db.DatabaseEntities;

import java.util.HashMap;

/**
 * Access the Uniform table in the database.
 */
public class Uniforms extends DatabaseEntities {
  /**
   * Cache of color-tinted mask bitmaps keyed by the ARGB color int, shared by all callers in the
   * process; this class only ever adds entries to it.
   */
  private static HashMap<Integer, Bitmap> uniformBitmaps = new HashMap<Integer, Bitmap>();

  public static Cursor getUniformsCursor(Context context) {
    return getDatabaseHelper(context).query("uniform", UniformColumns.QUERY_COLUMNS, null, null, null, null, "name ASC");
  }
  
  public static Cursor getUniformCursor(Context context, String[] rows, String where, String[] parms) {
    return getDatabaseHelper(context).query("uniform", rows, where, parms, null, null, "name ASC");
  }

  public static Cursor getUniformCursor(Context context, long uniformId) {
    return getUniformCursor(context, UniformColumns.QUERY_COLUMNS, "_id=?", new String[]{Long.toString(uniformId)});
  }

  /**
   * Returns only the _id column for rows that match both the team id and the exact name; an empty
   * cursor means the team has no uniform by that name.
   */
  public static Cursor getUniformCursor(Context context, long teamId, String name) {
    return getUniformCursor(context, new String[]{"_id"}, 
                            "idteam=? AND name=?", 
                            new String[]{Long.toString(teamId), name});
  }
  
  public static long insertUniform(Context context, ContentValues values) {
    return getDatabaseHelper(context).insertUniform(values);
  }
  
  public static int updateUniform(Context context, long uniformId, ContentValues values) {
    return getDatabaseHelper(context).updateUniform(values, uniformId);
  }
  
  public static int deleteUniform(Context context, long uniformId) {
    return getDatabaseHelper(context).deleteUniform(uniformId);
  }

  /**
   * Removes every uniform row whose idteam equals teamId and returns how many rows were deleted.
   */
  public static int deleteAllUniforms(Context context, long teamId) {
    return getDatabaseHelper(context).delete("uniform", "idteam = ?", new String[]{Long.toString(teamId)});
  }

  public static Drawable getColorDrawable(Context context, int color) {
    // mutate() gives this drawable its own state, so setting its color leaves other swatches as they are.
    GradientDrawable drawable = (GradientDrawable)context.getResources().getDrawable(R.drawable.uniform_color).mutate();
    drawable.setColor(color);
    return drawable;
  }

  /**
   * Fills a bitmap the size of the mask with the color, then draws the mask with DST_IN, so each
   * pixel keeps the color but takes on the mask's alpha. For example, a half-alpha mask pixel
   * turns opaque red into red at roughly half alpha, and a transparent mask pixel leaves nothing.
   * The result is cached, so later callers get the same instance and should not draw on it.
   */
  public static Bitmap getColorBitmap(Context context, int color) {
    Bitmap result;
    if (uniformBitmaps.containsKey(color)) {
      result = uniformBitmaps.get(color);
    } else {
      BitmapFactory.Options opt = new BitmapFactory.Options();
      // ARGB_8888 keeps the mask's full alpha channel, which the DST_IN step depends on.
      opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
      Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.uniform_color_mask, opt);
      int width = mask.getWidth();
      int height = mask.getHeight();
  
      result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      result.eraseColor(color);
  
      Paint maskPaint = new Paint();
      maskPaint.setAntiAlias(true);
      maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
      
      Canvas c = new Canvas(result);
      c.drawBitmap(mask, 0.0F, 0.0F, maskPaint);
      uniformBitmaps.put(color, result);
    }
    return result;
  }

}
