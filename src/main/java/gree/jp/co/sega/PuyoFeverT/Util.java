/*
 * Shared singleton of helpers: point distance and rectangle hit tests, a seeded random source,
 * reading one text block from a packed raw resource, and saving and loading app-private files.
 * setResources must be called before getResourceText, and setActivity before the file methods,
 * because both use the stored references.
 */
package gree.jp.co.sega.PuyoFeverT;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

class Util
{
	private Random random = new Random();
	private Activity   activity;
	private Resources  resources;

	private static Util instance;

	static Util getInstance()
	{
		if (instance == null)
		{
			instance = new Util();
		}
		return instance;
	}

	void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	void setResources(Resources resources)
	{
		this.resources = resources;
	}

	float getDistance(PointF point_1, PointF point_2)
	{
		double result = ((point_1.x - point_2.x) * (point_1.x - point_2.x)) + ((point_1.y - point_2.y) * (point_1.y - point_2.y));

		return sqrt(result);
	}

	private float sqrt(double value)
	{
		return ((float) Math.sqrt(value));
	}

	/**
	 * rect.right and rect.bottom are read as width and height, and edges count as inside. For
	 * example, left 10 with right 20 covers x from 10 to 30.
	 */
	boolean isInRect(PointF point, RectF rect)
	{
		float start_x = rect.left;
		float start_y = rect.top;
		float end_x = start_x + rect.right;
		float end_y = start_y + rect.bottom;

		if ((start_x <= point.x) && (point.x <= end_x)
		&& (start_y <= point.y) && (point.y <= end_y))
			return true;

		return false;
	}

	boolean isInRect(float point_x, float point_y, float rect_left, float rect_top, float rect_right, float rect_bottom)
	{
		float start_x = rect_left;
		float start_y = rect_top;
		float end_x = start_x + rect_right;
		float end_y = start_y + rect_bottom;

		if ((start_x <= point_x) && (point_x <= end_x)
		&& (start_y <= point_y) && (point_y <= end_y))
			return true;

		return false;

	}

	void setRandomSeed()
	{
		random.setSeed(mach_absolute_time() & 0xFFFFFFFF);
	}

	private long mach_absolute_time()
	{
		return System.currentTimeMillis();
	}

	int getRandom()
	{
		return random.nextInt();
	}

	/**
	 * Returns a value from start to end inclusive, in either argument order; for example, (5, 2)
	 * gives 2 to 5 through modulo 4.
	 */
	int getRandom(int start, int end)
	{
		int hold;

		if (start > end)
		{
			hold  = start;
			start = end;
			end   = hold;
		}
		// 負の乱数で範囲外にならないよう符号ビットを落とす
		return ((random.nextInt() & 0x7FFFFFFF) % (end - start + 1) + start);
	}

	String getResourceText(String fileName)
	{
		String[] text_name =
		{
		 	"easy_ending.txt",
		 	"easy_manzai.txt",
		 	"easy_story.txt",
		 	"hard_ending.txt",
		 	"hard_manzai.txt",
		 	"hard_story.txt",
		 	"normal_ending.txt",
		 	"normal_manzai.txt",
		 	"normal_story.txt",
		 	"tutorial.txt",
		};

		// The matched position is the number of records to skip in the packed resource, and
		// unknown names return null.
		int count = 0;
		boolean found = false;

		for (count = 0; count < text_name.length; count++)
		{
			if (text_name[count].equals(fileName))
			{
				found = true;
				break;
			}
		}

		if (!found)
			return null;

		DataInputStream dis = null;
		try
		{
  			int size = 0;
			// readFully and skipBytes go on until they have all the bytes asked for
			dis = new DataInputStream(resources.openRawResource(R.drawable.text));

			// Each record is a two-byte big-endian length followed by that many bytes. For
			// example, "easy_story.txt" at position 2 skips two records before reading its own.
			for (int i = 0; i < count; i++)
			{

			// サイズ取得
				byte[] b = null;
			    b = new byte[2];
			    dis.readFully(b);

			    size = (b[0] & 0xFF) << 8 | (b[1] & 0xFF);

			    dis.skipBytes(size);
			}

		// サイズ取得
			byte[] b = null;
		    b = new byte[2];
		    dis.readFully(b);

		    size = (b[0] & 0xFF) << 8 | (b[1] & 0xFF);
		    
		// データ取得
			byte[] data = new byte[size];
			dis.readFully(data, 0, size);

			dis.close();

			// Bytes are decoded with the platform default charset.
			return new String(data, 0, data.length);
		}
		catch (Exception e)
		{
		}

		if (dis != null)
		{
			try
			{
				dis.close();
			}
			catch (Exception e)
			{
			}
		}

		return null;
	}

	/**
	 * The third argument is a length, not an end index: substring("abcdef", 1, 3) gives "bcd".
	 */
	String substring(String str, int locat, int length)
	{
		return str.substring(locat, locat + length);
    }

	private boolean saveDataNSData(byte[] data, int length, String fileName)
	{
		OutputStream out = null;

		try
		{
			// MODE_PRIVATE replaces any existing file. The method returns true once the write and
			// close finish, and false on any exception.
			out = activity.openFileOutput(fileName, Context.MODE_PRIVATE);

			out.write(data, 0, length);
			out.close();
			return true;
		}
		catch (Exception e)
		{
		}

		if (out != null)
		{
			try
			{
				out.close();
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}

	boolean saveDataChar(byte[] data, int length, String fileName)
	{
		return saveDataNSData(data, length, fileName);
	}

	byte[] loadData(String fileName, int length)
	{
		// length only sizes the read buffer, and the whole file is read in chunks. For example,
		// length 256 on a 600-byte file reads 256, 256 and 88 bytes and returns all 600. Length 0
		// returns an empty array at once, and a missing file or read error returns null.
		byte[] w = new byte[length];
		InputStream  in  = null;
		ByteArrayOutputStream out = null;

		try
		{
			in = activity.openFileInput(fileName);

    	    out = new ByteArrayOutputStream();
			while (true)
			{
				int size = in.read(w);
    	    	if (size <= 0)
    	    		break;
	            out.write(w, 0, size);
    	    }
    	    byte[] ret = out.toByteArray();

    	    out.close();
    	    in.close();

			return ret;
		}
    	catch (Exception e)
    	{
		}

		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (Exception e)
			{
			}
		}

		if (out != null)
		{
			try
			{
				out.close();
			}
			catch (Exception e)
			{
			}
		}
  	    return null;
	}
}
