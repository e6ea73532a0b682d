/*
 * Decides whether a matrix's name may be shown. It returns false for a null matrix or one without
 * a model, and otherwise true only when the model's document lists the matrix among its accessible
 * matrices.
 */
package com.sytalin.aggregation.core.iapi;

import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.core.iapi.QInternalModelDocumentApplication;
import com.sytalin.engine.api.QMatrix;

public final class MatrixDisclosure {
  private MatrixDisclosure() {

  }

  public static boolean canDiscloseName(final QMatrix matrix) {
    if (matrix == null || matrix.getModel() == null) {
      return false;
    }

    final QInternalModelDocument doc =
        ((QInternalModelDocumentApplication) QInternalModelDocumentApplication.cFactory.getInstance()).getDocumentForModel(matrix.getModel());
    return doc != null && doc.getAccessibleMatrices().contains(matrix);
  }

}
