/*
 * Exercises VertexHelper's length-prefixed array readers, nan_to_num and vec_copy on dense and
 * sparse DoubleArray values. Streams are built with DataOutputStream and read back through
 * DRDataInputStream. After each call, the tests check either the stream position or the array
 * contents.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e;

import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.drmatrix.DoubleArray;
import com.dorralin.drmatrix.SparseDoubleArray;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class VertexHelperTest {

    /**
     * Each int is written as four big-endian bytes, so stream(2, 7, 8, 9) holds a length prefix of
     * 2, two values and a trailing 9.
     */
    private static DRDataInputStream stream(int... ints) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        for (int i : ints) {
            dos.writeInt(i);
        }
        return new DRDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void readersReadLengthPrefixOnlyForNegativeCount() throws IOException {
        DRDataInputStream dis = stream(2, 7, 8, 9);
        // A count of -1 reads the prefix 2 and then two ints. Reading 9 next proves that exactly
        // three ints were consumed.
        assertArrayEquals(new int[]{7, 8}, VertexHelper.readIntArray(dis, -1));
        assertEquals(9, dis.readInt());

        dis = stream(5, 6);
        // Counts of 0 and 1 read no prefix: 0 consumes nothing and 1 takes only the 5, leaving 6.
        assertArrayEquals(new int[0], VertexHelper.readIntArray(dis, 0));
        assertArrayEquals(new int[]{5}, VertexHelper.readIntArray(dis, 1));
        assertEquals(6, dis.readInt());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        // The stream holds prefix 1 and a double, prefix 1 and a long, then two shorts. The shorts
        // are read with an explicit count of 2, after a zero-count read that consumes nothing.
        dos.writeInt(1);
        dos.writeDouble(1.5);
        dos.writeInt(1);
        dos.writeLong(Long.MAX_VALUE);
        dos.writeShort(-3);
        dos.writeShort(4);
        dis = new DRDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new double[]{1.5}, VertexHelper.readDoubleArray(dis, -1), 0.0);
        assertArrayEquals(new long[]{Long.MAX_VALUE}, VertexHelper.readLongArray(dis, -1));
        assertArrayEquals(new short[0], VertexHelper.readShortArray(dis, 0));
        assertArrayEquals(new short[]{-3, 4}, VertexHelper.readShortArray(dis, 2));
    }

    @Test
    public void nanToNumDenseFromIndexAndPrecision() {
        DoubleArray a = new DenseDoubleArray(5);
        a.set(0, Double.NaN);
        a.set(1, Double.NaN);
        a.set(2, Double.POSITIVE_INFINITY);
        a.set(3, Double.NEGATIVE_INFINITY);
        a.set(4, 2.5);
        // With from = 1, index 0 stays NaN, and in double precision the infinities become plus or
        // minus Double.MAX_VALUE.
        VertexHelper.nan_to_num(a, 1, false);
        assertArrayEquals(new double[]{Double.NaN, 0.0, Double.MAX_VALUE, -Double.MAX_VALUE, 2.5},
                ((DenseDoubleArray) a).getData(), 0.0);

        a.set(2, Double.POSITIVE_INFINITY);
        a.set(3, Double.NEGATIVE_INFINITY);
        // Single precision clamps to plus or minus Float.MAX_VALUE, and from = 0 now turns the NaN
        // at index 0 into 0.
        VertexHelper.nan_to_num(a, 0, true);
        assertArrayEquals(new double[]{0.0, 0.0, Float.MAX_VALUE, -Float.MAX_VALUE, 2.5},
                ((DenseDoubleArray) a).getData(), 0.0);
    }

    @Test
    public void nanToNumSparse() {
        SparseDoubleArray a = new SparseDoubleArray(6);
        a.set(1, Double.NaN);
        a.set(3, Double.NEGATIVE_INFINITY);
        a.set(5, -1.0);
        // Only the stored columns 1, 3 and 5 are visited. The asserts check that their values
        // change in place and that no column is added or dropped.
        VertexHelper.nan_to_num(a, 0, true);
        assertArrayEquals(new int[]{1, 3, 5}, a.getColIndices());
        assertArrayEquals(new double[]{0.0, -Float.MAX_VALUE, -1.0}, a.getData(), 0.0);
    }

    @Test
    public void vecCopyRoundsToFloatOnlyForSinglePrecisionDestination() {
        DoubleArray src = new DenseDoubleArray(3);
        src.set(1, 0.1);
        src.set(2, 1e300);
        DoubleArray dst = new DenseDoubleArray(4);

        VertexHelper.vec_copy(src, 1, dst, 2, 2, false, false);
        assertArrayEquals(new double[]{0, 0, 0.1, 1e300}, ((DenseDoubleArray) dst).getData(), 0.0);

        // With a single-precision destination, 0.1 rounds to the nearest float. 1e300, beyond
        // float range, becomes +Infinity rather than Float.MAX_VALUE.
        VertexHelper.vec_copy(src, 1, dst, 0, 2, false, true);
        assertEquals((double) 0.1f, dst.get(0), 0.0);
        assertEquals(Double.POSITIVE_INFINITY, dst.get(1), 0.0);

        SparseDoubleArray sparse = new SparseDoubleArray(3);
        sparse.set(0, 9.0);
        // Copies src[0..1], which is 0 and 0.1, into the sparse array, so the stored 9.0 at column
        // 0 is overwritten with 0.
        VertexHelper.vec_copy(src, 0, sparse, 0, 2, false, true);
        assertArrayEquals(new double[]{0.0, (float) 0.1}, new double[]{sparse.get(0), sparse.get(1)}, 0.0);
    }
}
