/*
 * LightGBM_Tree holds one decision tree as six parallel per-node arrays, all read with one shared
 * length. score walks from node 0, sending each step to the node in m, l or r depending on whether
 * the feature value is NaN, at most the threshold in t, or above it, and returns the value in v at
 * the first node whose l and r are both -1.
 */
package com.dorralin.estimators.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.AbstractDRTask;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;
import com.dorralin.drmatrix.DoubleArray;

public class LightGBM_Tree extends AbstractDRTask  {
  private static final long serialVersionUID = 1L;

  // Load dumped tree parameters from version 1
  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    int SERIAL_VERSION_UID = 1;
    validatedSerialVersionUID(SERIAL_VERSION_UID, dis);

    // One length is shared by all six arrays, so a node index is valid in each of them.
    int len = dis.readInt();
    f = VertexHelper.readIntArray(dis, len);
    t = VertexHelper.readDoubleArray(dis, len);
    v = VertexHelper.readDoubleArray(dis, len);
    l = VertexHelper.readIntArray(dis, len);
    r = VertexHelper.readIntArray(dis, len);
    m = VertexHelper.readIntArray(dis, len);
  }

  public double score(DoubleArray x) throws Exception{
    int node = 0;
    double featureValue = 0;

    // The loop is capped at one step per node, so a path that never reaches a leaf ends in the
    // exception below instead of looping forever.
    for (int i = 0; i < this.v.length; i++) {
      if (l[node] == -1 && r[node] == -1) {
        return this.v[node];
      }
      // need to have the missing check before the threshold check
      featureValue = x.get(f[node]);
      if (Double.isNaN(featureValue)) {
        // A NaN feature follows the node's m entry; checking this first matters because every
        // comparison with NaN is false, which would send it right.
        node = m[node];
      } else if (featureValue <= t[node]) {
        node = l[node];
        // get next node;
      } else {
        node = r[node];
      }
    }

    throw new Exception("No prediction made");
  }

  private int[] f;
  private double[] t; // threshold
  private double[] v;
  private int[] l;
  private int[] r;
  private int[] m;
}
