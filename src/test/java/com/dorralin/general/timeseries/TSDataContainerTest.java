/*
 * Tests TSDataContainer on a one-row, one-column input with a transformer that copies its single
 * value. The helper container builds each fixture, and both tests read the row back through
 * getInput. One test checks that log-style input transforms keep the row's series id. The other
 * checks that a failure inside the transformer during scoring comes out as a RuntimeException
 * whose cause is the original IOException.
 */
package com.dorralin.general.timeseries;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.AbstractDRTask;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.BaseTransformer;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Constants;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.general.CheckVertex;
import com.dorralin.general.TaskFactory;
import org.junit.Test;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class TSDataContainerTest {

    // copies its input once; any later call fails
    private static class CopyOnce extends BaseTransformer implements TaskFactory.BaseTask {
        /**
         * Counts calls of the bulk transform; the count decides whether a call is passed on to the
         * base class or fails.
         */
        private int calls;

        @Override
        public void transform(BaseDataStructure in, BaseDataStructure out) {
            out.d.set(0, in.d.get(0));
        }

        @Override
        public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> init) throws Exception {
            // The post-increment compares the old count, so call 0 succeeds and every later call
            // throws; the second score call in failedTransformIsReported depends on this.
            if (calls++ > 0) throw new IOException("no parameters");
            return super.transform(in, init);
        }

        @Override
        public void readParameters(DRDataInputStream dis) {}

        @Override
        public String getTaskName() { return "copy"; }

        @Override
        public String getTaskCode() { return "COPY"; }

        @Override
        public AbstractDRTask getImplementation() { return this; }
    }

    private static TSDataContainer<?> container(String inputTransformType, double value) {
        // The input and output params differ only in their last argument: the input gets the
        // transform type under test and the output gets an empty string.
        CheckVertex.BaseParam in = new CheckVertex.BaseParam(false, false, 1, 0, false, inputTransformType);
        CheckVertex.BaseParam out = new CheckVertex.BaseParam(false, false, 1, 0, false, "");
        TSDataContainer<?> container = new TSDataContainer<>(new CopyOnce(), Constants.Model.REGRESSION,
                Constants.Action.TRANSFORM, in, out, new String[0]);
        BaseDataStructure row = new BaseDataStructure();
        row.d = new DenseDoubleArray(1);
        row.d.set(0, value);
        row.s = new String[0];
        row.seriesId = "series";
        ((TSVertexInput) container.getInput()).setInputs(new BaseDataStructure[]{row});
        return container;
    }

    @Test
    public void logTransformKeepsTheRowsFields() {
        // Every type gets the same value 0.5, and only the series id is checked, not the
        // transformed number.
        for (String type : new String[]{"logitx", "logx", "log1+x"}) {
            TSDataContainer<?> container = container(type, 0.5);
            container.transformInput(type);
            BaseDataStructure row = ((List<BaseDataStructure>) container.getInput().getInputData()).get(0);
            // The type is the assertion message, so a failure names the transform that lost the
            // series id.
            assertEquals(type, "series", row.seriesId);
        }
    }

    @Test
    public void failedTransformIsReported() {
        TSDataContainer<?> container = container("", 2.0);
        // This first score uses up CopyOnce's one permitted transform call, so the next score is
        // the one expected to throw.
        container.score(container.getInput(), null);
        try {
            container.score(container.getInput(), null);
            fail("the second transform fails");
        } catch (RuntimeException expected) {
            // The test expects score to wrap the IOException from CopyOnce as the cause, rather
            // than letting it escape or replacing it.
            assertEquals(IOException.class, expected.getCause().getClass());
        }
    }
}
