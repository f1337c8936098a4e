/*
 * Holds a slice's grid indices, its position and the ChartSlice or null; toString prints them for
 * logging, reporting only whether a slice is present.
 */
package unnamed;

public final class SliceIndex {
	public int indexX;
	public int indexY;
	public int posX;
	public int posY;
	public ChartSlice slice;
	
	public final String toString() {
		StringBuffer sb = new StringBuffer(100);
		sb.append("IDX: "); sb.append(indexX);
		sb.append(" IDY: "); sb.append(indexY);
		sb.append(" PosX: "); sb.append(posX);
		sb.append(" PosY: "); sb.append(posY);
		sb.append(" Slice: ");
			if (slice == null) {
				sb.append("no");
			} else  {
				sb.append("yes");
			}
		return sb.toString();
	}
	

}
