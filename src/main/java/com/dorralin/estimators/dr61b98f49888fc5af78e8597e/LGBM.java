/*
 * LGBM builds predictions from either a fallback DUMMY model or an ensemble of LightGBM_Tree
 * objects, chosen by a flag in the stream. readParameters must run before any predict call; it
 * checks the version, stops early when fit_skipped is set, and otherwise loads class count,
 * objective code, sigmoid factor and trees. score sums tree outputs per class, and predict and
 * predict_multi turn those sums into outputs according to the objective code.
 */
package com.dorralin.estimators.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.BaseEstimator;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;
import com.dorralin.drmatrix.DoubleArray;

public class LGBM extends BaseEstimator {
  private static final long serialVersionUID = 1L;
  private static final double K_EPSILON = 1e-15;

  // Load dumped LGBM model parameters from version 1
  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {

    int SERIAL_VERSION_UID = 1;
    validatedSerialVersionUID(SERIAL_VERSION_UID, dis);
    // When fit_skipped is set nothing more is read, so dummyModel and trees keep their earlier
    // values.
    if (fit_skipped) {
      return;
    }

    boolean uses_dummy_model = dis.readBoolean();

    if (uses_dummy_model) {
      dummyModel = new DUMMY();
      dummyModel.readParameters(dis);
    } else {
      dummyModel = null;
      numClass = dis.readInt();
      int numTrees = dis.readInt();
      objective = dis.readShort();
      sigmoid = dis.readDouble();

      // Each tree reads its own parameters, including its own version check, in stream order.
      trees = new LightGBM_Tree[numTrees];
      for (int i = 0; i < numTrees; i++) {
        trees[i] = new LightGBM_Tree();
        trees[i].readParameters(dis);
      }
    }
  }

  private double[] score(DoubleArray in_d, int output_len) throws Exception {
    double[] scores = new double[output_len];
    // The copy keeps the zeroing below from changing the caller's data; values within 1e-15 of
    // zero become exactly 0.
    DoubleArray x = in_d.copy();

    for (int i = 0; i < x.numCols(); i++) {
      if (Math.abs(x.get(i)) <= K_EPSILON) {
        x.set(i, 0.0);
      }
    }
    for (int i = 0; i < trees.length; i++) {
      // Trees are assigned to classes round-robin: with numClass 3, tree 4 adds to class 1;
      // output_len must be larger than every index i % numClass reached.
      scores[i % numClass] += trees[i].score(x);
    }
    return scores;
  }

  @Override
  public double predict_margin(BaseDataStructure in) throws Exception {
    if (dummyModel != null) {
      return dummyModel.predict(in);
    } else {
      return score(in.d, 1)[0];
    }
  }

  @Override
  public double predict(BaseDataStructure in) throws Exception {
    if (dummyModel != null) {
      return dummyModel.predict(in);
    } else {

      // The input offset is added to the raw sum before the objective-specific transform: code 0
      // applies the logistic function to sigmoid times score, codes 5 to 7 exponentiate, and any
      // other code returns the sum unchanged.
      double score = predict_margin(in) + in.offset;
      switch (objective) {
        case 0:
          return VertexHelper.logistic(sigmoid * score);
        case 5:
        case 6:
        case 7:
          return StrictMath.exp(score);
        default:
          return score;
      }
    }
  }

  @Override
  public double predict_proba(BaseDataStructure in) throws Exception {
    if (dummyModel != null) {
      return dummyModel.predict_proba(in);
    } else {
      return predict(in);
    }
  }

  @Override
  public double[] predict_multi(BaseDataStructure in) throws Exception {
    double[] scores;

    if (dummyModel != null) {
      if (dummyModel.is_multiclass) {
        scores = dummyModel.predict_multi(in);
      } else {
        scores = new double[2];
        scores[1] = dummyModel.predict_proba(in);
        scores[0] = 1 - scores[1];
      }
    } else {
      // output is sized by num_fit_classes rather than numClass
      scores = score(in.d, num_fit_classes);
      double sum = 0;

      switch (objective) {
        case 8:
          // Subtracting the largest score before exponentiating keeps exp from overflowing; scores
          // [1, 2] become exp(-1) and exp(0), then normalise to about 0.269 and 0.731.
          double wmax = scores[0];

          for (int i = 1; i < scores.length; i++) {
            if (scores[i] > wmax)
              wmax = scores[i];
          }

          for (int i = 0; i < scores.length; i++) {
            scores[i] = StrictMath.exp(scores[i] - wmax);
            sum += scores[i];
          }

          for (int i = 0; i < scores.length; i++) {
            scores[i] = scores[i] / sum;
          }
          break;
        case 9:
          for (int i = 0; i < scores.length; i++) {
            scores[i] = 1.0 / (1 + StrictMath.exp(-sigmoid * scores[i]));
            sum += scores[i];
          }

          // With more than one class the sigmoids are rescaled to sum to 1; with one class the
          // second slot becomes the complement of the first.
          if (numClass > 1){
            for (int i = 0; i <scores.length; i++){
              scores[i] = scores[i] / sum;
            }
          } else {
            scores[1] = 1 - scores[0];
          }
          break;
        default:
          break;
      }

      // Swaps the two slots, using sum as a temporary, so index 1 ends up with the positive-class
      // value and index 0 with its complement.
      if (numClass == 1){
        sum = scores[0];
        scores[0] = scores[1];
        scores[1] = sum;
      }
    }

    return handle_missclass_output(missing_classes_idx,scores);
  }

  private LightGBM_Tree[] trees;
  private short objective;
  private double sigmoid;
  private DUMMY dummyModel;
  private int numClass;
}
