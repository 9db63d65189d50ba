/*
 * Fixed-size two-dimensional grid stored row by row in one flat array, so cell (r, c) is at index
 * r*cols + c. Indexes are checked only against the flat length, so getAt(0, 7) on a 5x5 matrix
 * reads cell (1, 2). copy reallocates only when the shapes differ. clone starts from a default 5x5
 * matrix and takes the source's shape through copy.
 */
package com.elnotra.core.ds;

/*
 TAMatrix : Ma trận (2 chiều)
*/
@SuppressWarnings("unused")
public class TAMatrix<T> {
    public final static String TAG = "TAMatrix";

    private int mRows, mCols;
    private T[] mData;

    public TAMatrix(int rows, int cols, T val) {
        init(rows, cols);
        set(val);
    }

    public TAMatrix(int rows, int cols) {
        init(rows, cols);
    }

    public TAMatrix() {this(5, 5);}

    /**
     * Afterwards init must run again before any cell is used.
     */
    public void destroy() {
        if (mRows != 0 || mCols != 0) {
            mData = null;
            mRows = 0;
            mCols = 0;
        }
    }

    public void set(T val) {
        for (int i = 0; i < mRows; i++)
            for (int j = 0; j < mCols; j++)
                mData[mCols * i + j] = val;
    }

    public void copy(TAMatrix<T> matrix){
        // Sharing one array means copying onto itself, which is skipped.
        if (mData == matrix.mData) return;

        if (mRows != matrix.mRows || mCols != matrix.mCols) {
            destroy();
            init(matrix.mRows, matrix.mCols);
        }

        for (int i = 0; i < mRows; i++)
            for (int j = 0; j < mCols; j++)
                mData[mCols * i + j] = matrix.mData[mCols * i + j];
    }

    public int getCols() {return mCols;}
    public int getRows() {return mRows;}
    public T getAt(int rowId, int colId) {return mData[mCols * rowId + colId];}
    public void setAt(int rowId, int colId, T val) {mData[mCols * rowId + colId] = val;}

    @Override
    public TAMatrix<T> clone() {
        TAMatrix<T> matrix = new TAMatrix<T>();
        matrix.copy(this);
        return matrix;
    }

    @SuppressWarnings("unchecked")
    private void init(int rows, int cols) {
        mRows = rows;
        mCols = cols;
        // Generic arrays cannot be created directly, so an Object[] is cast; this holds because
        // the array never leaves the class typed as T[].
        mData = (T[])new Object[mRows * mCols];
    }
}
