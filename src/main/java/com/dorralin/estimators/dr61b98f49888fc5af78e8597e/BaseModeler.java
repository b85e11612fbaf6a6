/*
 * Wraps a BaseEstimator with the preprocessing and output shaping applied around it at scoring
 * time. readParameters deserializes the settings and builds the estimator by class name. predict
 * and predict_margin then copy each input row with prep_apply, adjust its offset and select its
 * columns in initialize_input, call the estimator, and write the scores into an output row
 * supplied by the caller. In predictionsToBoost mode, a single score goes into
 * predictions_to_boost instead of d. Batch predict also carries identifying fields from each
 * prepared input row over to its result.
 */
package com.dorralin.estimators.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.AbstractDRTask;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.BaseEstimator;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Constants;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Modeler;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable.IEnumerable;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.drmatrix.DoubleArray;
import com.dorralin.drmatrix.SparseDoubleArray;

import java.util.function.Supplier;

public class BaseModeler extends AbstractDRTask implements Modeler {
    private static final long serialVersionUID = 1L;
    protected int scoresDims;
    protected float clipThreshold;
    protected boolean classification;
    protected boolean addExposure;
    protected boolean clipOffset;
    protected boolean predictionsToBoost;
    protected boolean clippedLogit;
    protected int[] useCols;
    protected int[] featureSelectionCols;
    protected double rightCens;
    protected double leftCens;
    protected BaseEstimator estimator;

    /**
     * Fields are read in a fixed order that must match the writer exactly; reading one out of
     * place shifts every later value. A negative scoresDims means no estimator follows in the
     * stream: estimator stays null, and classification and clippedLogit are not read.
     */
    public void readParameters(DRDataInputStream dis) throws Exception {
        this.validatedSerialVersionUID(1L, dis);
        this.addExposure = dis.readBoolean();
        this.clipOffset = dis.readBoolean();
        this.clipThreshold = dis.readFloat();
        this.useCols = VertexHelper.readIntArray(dis, -1);
        this.leftCens = dis.readDouble();
        this.rightCens = dis.readDouble();
        this.predictionsToBoost = dis.readBoolean();
        this.featureSelectionCols = VertexHelper.readIntArray(dis, -1);
        this.scoresDims = dis.readInt();
        if (this.scoresDims >= 0) {
            this.classification = dis.readBoolean();
            this.clippedLogit = dis.readBoolean();

            String estClassname = dis.readString();
            // The stored short name is mapped to a fully qualified class through Constants and
            // built with its no-argument constructor. That instance then reads its own parameters
            // from the current stream position.
            Class<?> cls = Class.forName(Constants.getEstimatorClass(estClassname));
            this.estimator = (BaseEstimator) cls.getDeclaredConstructor().newInstance();
            this.estimator.readParameters(dis);
        }else{
            this.useCols = new int[0]; // no estimator: select no columns
        }
    }

    /**
     * This changes the row it is given, which predict and predict_margin ensure is the new object
     * from prep_apply. Exposure is added in log space before clipping, so the clip bounds the
     * combined offset: offset 0.5 with exposure 10 becomes about 2.80, and with clipThreshold 2 it
     * ends at 2.
     */
    public void initialize_input(BaseDataStructure in) {
        if (this.addExposure) {
            in.offset += Math.log(in.exposure);
        }
        if (this.clipOffset) {
            in.offset = Math.max(Math.min(in.offset, this.clipThreshold), -this.clipThreshold);
        }

        // An empty useCols keeps every column. Otherwise a new vector of useCols.length entries,
        // sparse or dense like the input, takes column useCols[i] at position i: useCols [3, 0]
        // turns [a, b, c, d] into [d, a].
        if (this.useCols.length > 0) {
            DoubleArray selected_input;
            if(in.d instanceof SparseDoubleArray) {
                selected_input = new SparseDoubleArray(this.useCols.length);
            }else{
                selected_input = new DenseDoubleArray(this.useCols.length);
            }
            for (int i = 0; i < this.useCols.length; i++) {
                selected_input.set(i, in.d.get(this.useCols[i]));
            }
            in.d = selected_input;
        }
    }

    public BaseDataStructure prep_apply(BaseDataStructure in) throws Exception {
        BaseDataStructure copy = new BaseDataStructure();
        copy.copy(in);

        return copy;
    }

    /**
     * A NaN bound turns that side off. The upper cap is applied first, so if leftCens exceeds
     * rightCens the result ends at leftCens. With rightCens 1 and leftCens NaN, 1.3 becomes 1.
     */
    private double capPrediction(double result) {
        if (!Double.isNaN(this.rightCens)) {
            result = Math.min(this.rightCens, result);
        }
        if (!Double.isNaN(this.leftCens)) {
            result = Math.max(this.leftCens, result);
        }

        return result;
    }

    /**
     * A symmetric clamp to plus or minus the square root of the fixed constant, with no censoring
     * bounds; only the batch regression path uses it.
     */
    private double capTsPrediction(double result) {
        double bound = Math.sqrt(1.7976931348623156E305);
        result = Math.min(result, bound);
        result = Math.max(result, -bound);

        return result;
    }

    public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception{
        in = this.prep_apply(in);
        this.initialize_input(in);

        // This mode fills only predictions_to_boost and leaves out.d as it was supplied.
        if (this.predictionsToBoost) {
            // Always 1D output
            if (this.classification) {
                out.predictions_to_boost = this.capPrediction(this.estimator.predict_proba(in));
            } else {
                out.predictions_to_boost = this.capPrediction(this.estimator.predict(in));
            }
        } else {
            if (this.classification) {
                if (estimator.is_multiclass) {
                    double[] scores;
                    if(estimator.fit_skipped){
                        scores = estimator.predict_fit_skipped(in);
                    }else {
                        scores = estimator.predict_multi(in);
                    }
                    // The size of out.d decides how many scores are copied, so the estimator must
                    // return at least that many entries or indexing throws
                    // ArrayIndexOutOfBoundsException.
                    for (int i = 0; i < out.d.size(); i++) {
                        out.d.set(i, this.capPrediction(scores[i]));
                    }
                } else {
                    out.d.set(0, this.capPrediction(this.estimator.predict_proba(in)));
                }
            } else {
                out.d.set(0, this.capPrediction(this.estimator.predict(in)));
            }
        }
    }

    /**
     * The preparation is the same as in predict, but raw margins are written with no censoring
     * cap. In boosting mode out.d[0] is set to zero and the single margin goes to
     * predictions_to_boost. Multiclass margins come from predict_margin_multi, which receives
     * clippedLogit.
     */
    public void predict_margin(BaseDataStructure in, BaseDataStructure out) throws Exception {
        in = this.prep_apply(in);
        this.initialize_input(in);

        if (this.predictionsToBoost) {
            // Always 1D output
            out.d.set(0, 0.0);
            out.predictions_to_boost = this.estimator.predict_margin(in);
        } else {
            if (estimator.is_multiclass) {
                double[] scores = this.estimator.predict_margin_multi(in, this.clippedLogit);
                for (int i = 0; i < out.d.size(); i++) {
                    out.d.set(i, scores[i]);
                }
            } else {
                out.d.set(0, this.estimator.predict_margin(in));
            }
        }
    }

    /**
     * This works on the raw input row, without prep_apply or initialize_input. Nothing is written
     * when featureSelectionCols is empty, even if useCols is not. Otherwise out.d[i] takes input
     * column selected_features[i], so out.d needs at least that many slots.
     */
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        if (this.featureSelectionCols.length == 0) {
            return;
        }
        // useCols take precedence over featureSelectionCols when not empty
        int[] selected_features = (this.useCols.length > 0) ? this.useCols : this.featureSelectionCols;
        for (int i=0; i<selected_features.length; i++) {
            out.d.set(i, in.d.get(selected_features[i]));
        }
    }

    public IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> in,
                                                  Supplier<BaseDataStructure> outputInitializer) throws Exception {
        in = in.map(r -> {
            try {
                r = this.prep_apply(r);
                this.initialize_input(r);
                return r;

            } catch (Exception e) {
                throw new RuntimeException("Could not copy data.", e);
            }
        });

        IEnumerable<BaseDataStructure> results;

        if (this.predictionsToBoost) {
            IEnumerable<Double> output;
            if (this.classification) {
                output = this.estimator.predict_proba(in).map(this::capPrediction);
            } else {
                output = this.estimator.predict(in).map(this::capPrediction);
            }

            results = output.map(v -> {
                BaseDataStructure out = outputInitializer.get();
                out.predictions_to_boost = v;
                return out;
            });
        } else {
            if (this.classification) {
                if (estimator.is_multiclass) {
                    IEnumerable<double[]> scores;
                    if(estimator.fit_skipped){
                        scores = in.map(r -> estimator.predict_fit_skipped(r));
                    }else {
                        scores = estimator.predict_multi(in);
                    }
                    results = scores.map(score -> {
                        BaseDataStructure out = outputInitializer.get();
                        for (int i = 0; i < out.d.size(); i++) {
                            out.d.set(i, this.capPrediction(score[i]));
                        }
                        return out;
                    });
                } else {
                    results = this.estimator.predict_proba(in).map(score -> {
                        BaseDataStructure out = outputInitializer.get();
                        out.d.set(0, this.capPrediction(score));
                        return out;
                    });
                }
            } else {
                // Batch regression scores are clamped by capTsPrediction instead of the leftCens
                // and rightCens censoring that the single-row predict uses.
                results = this.estimator.predict(in).map(score -> {
                    BaseDataStructure out = outputInitializer.get();
                    score = capTsPrediction(score);
                    out.d.set(0, score);
                    return out;
                });
            }
        }

        // Each result is paired with the prepared input row at the same position, and that row's
        // timestamp, forecast distance and series id are copied onto the result, since results are
        // built from outputInitializer and not from the input.
        return results.zip(in, (res, inputRow) -> {
            res.timestamp = inputRow.timestamp;
            res.forecast_distance = inputRow.forecast_distance;
            res.seriesId = inputRow.seriesId;
            return res;
        });
    }

    /**
     * Each row is handed to the single-row predict_margin. Unlike batch predict, this does not
     * copy the timestamp, forecast distance or series id onto the outputs.
     */
    public IEnumerable<BaseDataStructure> predict_margin(IEnumerable<BaseDataStructure> in,
                                                         Supplier<BaseDataStructure> outputInitializer) throws Exception{
        return in.map(row -> {
            try {
                BaseDataStructure output = outputInitializer.get();
                this.predict_margin(row, output);
                return output;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in,
                                                         Supplier<BaseDataStructure> outputInitializer) throws Exception{
        return in.map(row -> {
            try {
                BaseDataStructure output = outputInitializer.get();
                this.transform(row, output);
                return output;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    public BaseEstimator getEstimator() {
        return estimator;
    }
}
