/*
 * Builds a PNIA3 from a hand-written parameter stream for a single column. It then checks that
 * positive infinity passes through transform unchanged instead of being imputed.
 */
package com.dorralin.transformers.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.drmatrix.DenseDoubleArray;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import static org.junit.Assert.assertEquals;

public class PNIA3Test {

    @Test
    public void singlePrecisionImputerPassesInfinity() throws Exception {
        // one column, imputed with an arbitrary value, single precision
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The values are written in the order readParameters reads them; a missing or extra field
        // would shift every value after it.
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeLong(1L);
        dos.writeBoolean(true);
        dos.writeBoolean(false);
        dos.writeDouble(-9999);
        dos.writeInt(1);
        dos.writeDouble(0);      // range
        dos.writeDouble(-9999);  // impute
        dos.writeShort(0);       // no missing indicator
        dos.writeShort(1);       // arbitrary imputation
        dos.writeShort(0);
        dos.writeDouble(Double.MAX_VALUE);
        PNIA3 pnia3 = new PNIA3();
        // The bytes are read back through a DRDataInputStream over an in-memory stream, so no file
        // is involved.
        pnia3.readParameters(new DRDataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        BaseDataStructure in = new BaseDataStructure();
        in.d = new DenseDoubleArray(1);
        // Positive infinity is the value under test; the rest of the stream only sets up the
        // column.
        in.d.set(0, Double.POSITIVE_INFINITY);
        BaseDataStructure out = new BaseDataStructure();
        // out.d must be allocated before transform, which writes its result into it.
        out.d = new DenseDoubleArray(1);
        pnia3.transform(in, out);
        // A delta of 0.0 with an infinite expected value asks for an exact match, so any imputed
        // or clamped value fails.
        assertEquals(Double.POSITIVE_INFINITY, out.d.get(0), 0.0);
    }
}
