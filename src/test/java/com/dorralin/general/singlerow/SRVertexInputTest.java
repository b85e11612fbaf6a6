/*
 * Checks that SRVertexInput reads a sparse row from a stream: a count of non-zeros, their column
 * indices and values, and then one offset double. The row's d holds the values followed by the
 * offset.
 */
package com.dorralin.general.singlerow;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.drmatrix.SparseDoubleArray;
import com.dorralin.general.ConfigReader;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;

public class SRVertexInputTest {

    @Test
    public void sparseRowKeepsItsValuesBesideTheOffset() throws Exception {
        BaseDataStructure structure = new BaseDataStructure();
        structure.d = new SparseDoubleArray(4);
        structure.s = new String[0];
        SRVertexInput input = new SRVertexInput(structure,
                ConfigReader.ConfigColumnIndexes.columnBuilder(Collections.singletonList(3), -1, -1));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeInt(1);        // one non-zero value
        dos.writeInt(2);        // in column 2
        dos.writeDouble(5.0);
        dos.writeDouble(0.5);   // the offset
        SRVertexInput.SRow row = (SRVertexInput.SRow) input.readFromStream(
                new DRDataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        // Only column 2 is listed. The row's d holds 5.0, the value for that column, followed by
        // the offset 0.5, so d is one entry longer than idx.
        assertArrayEquals(new int[]{2}, row.idx);
        assertArrayEquals(new double[]{5.0, 0.5}, row.d, 0.0);
    }
}
