package vallavia.cenmapsdk.android.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import vallavia.cenmapsdk.android.GeoPoint;

/**
 * 配置地图属性
 */
public class CNMKMapView$LayoutParams extends ViewGroup.LayoutParams
{
	/**
	 * 0 is map mode (placed at a geo point), and 1 is view mode (placed at fixed screen pixels).
	 */
	public int mode = 1;/* 默认位置模式为近视图模式 */
	public GeoPoint point = null;// 坐标点
	public int x = 0;/* 偏移显示坐标 */
	public int y = 0;/* 偏移显示坐标 */
	/**
	 * 51 is Gravity.LEFT | Gravity.TOP, so x,y is the child's top-left corner.
	 */
	public int alignment = Gravity.LEFT | Gravity.TOP; // 默认是左上角对齐
	/**
	 * 构造方法
	 * 
	 * @param width
	 *            屏幕宽度
	 * @param height
	 *            屏幕高度
	 * @param x
	 *            图片偏移量
	 * @param y
	 *            图片偏移量
	 */
	public CNMKMapView$LayoutParams(int width, int height, int x, int y, int alignment)
	{
		super(width, height);
		this.mode = 1;
		this.x = x;
		this.y = y;
		this.alignment = alignment;
	}
	/**
	 * 构造方法
	 * 
	 * @param width
	 *            屏幕宽度
	 * @param height
	 *            屏幕高度
	 * @param point
	 *            所描点的图片的地理信息坐标
	 * @param alignment
	 *            图片所在位置的角度
	 */
	public CNMKMapView$LayoutParams(int width, int height, GeoPoint point, int alignment)
	{
		// Map mode with no pixel offset.
		this(width, height, point, 0, 0, alignment);
	}
	/**
	 * 构造方法
	 * 
	 * @param width
	 *            屏幕宽度
	 * @param height
	 *            屏幕高度
	 * @param point
	 *            所描点的图片的地理信息坐标
	 * @param x
	 *            图片偏移量
	 * @param y
	 *            图片偏移量
	 * @param alignment
	 *            图片所在位置的角度
	 */
	public CNMKMapView$LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment)
	{
		super(width, height);
		this.mode = 0;
		this.point = point;
		this.x = x;
		this.y = y;
		this.alignment = alignment;
	}
	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文
	 * @param attrs
	 *            数据集合
	 */
	public CNMKMapView$LayoutParams(Context context, AttributeSet attrs)
	{
		// Mode stays 1 with no point, so the child is placed at x,y = 0,0, top-left aligned.
		super(context, attrs);
	}
	/**
	 * 构造方法
	 * 
	 * @param source
	 *            连接资源
	 */
	public CNMKMapView$LayoutParams(ViewGroup.LayoutParams source)
	{
		super(source);
	}
}
