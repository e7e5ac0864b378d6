/*
 * Plain holder of four float fields, three int fields and a string, which default to zero or null.
 */
package gree.jp.co.sega.PuyoFeverT;

class wrapperDatas extends Object {
	float sx = 0;
	float sy = 0;
	float sw = 0;
	float sh = 0;
	int transform = 0;
	int anchor = 0;
	int hashs = 0;
	String hasString = null;
}
