/*
 * Describes a failure during an update by pairing the exception, the target that failed and a
 * message. The subclasses for data sources and aggregation matrices supply a user-facing
 * description and a diagnostic name. toString joins the description and the message as
 * "description - message".
 */
package com.sytalin.aggregation.core.iapi;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;

import java.text.MessageFormat;
import java.util.Optional;

public abstract class UpdateError<T> {
  private final Exception exception;
  protected final T target;
  private final String errorMessage;

  public UpdateError(final Exception exception, final T target, final String errorMessage) {
    this.exception = exception;
    this.target = target;
    this.errorMessage = errorMessage;
  }

  public Exception getException() {
    return exception;
  }

  public T getTarget() {
    return target;
  }

  public abstract String getDescription();
  public abstract String getDiagnosticName();

  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  public String toString() {
    return MessageFormat.format("{0} - {1}", getDescription(), errorMessage);
  }

  public static class SourceError extends UpdateError<IAggregatedDataSource> {
    public SourceError(final Exception exception, final IAggregatedDataSource target, final String errorMessage) {
      super(exception, target, errorMessage);
    }

    @Override
    public String getDescription() {
      return MessageFormat.format(Messages.getString("UpdateUtilities.DataSourceErrorPattern"), UpdateUtilities.sourceLabelFor(target));
    }

    @Override
    public String getDiagnosticName() {
      return UpdateUtilities.sourceLabelFor(target);
    }
  }

  public static class MatrixError extends UpdateError<QInternalAggregationMatrix> {
    public MatrixError(final Exception exception, final QInternalAggregationMatrix target, final String errorMessage) {
      super(exception, target, errorMessage);
    }

    @Override
    public String getDescription() {
      // Falls back to the generic message when the name may not be disclosed or is null.
      return disclosableName()
          .map(name -> MessageFormat.format(Messages.getString("UpdateUtilities.MatrixErrorPattern"), name))
          .orElseGet(() -> Messages.getString("UpdateUtilities_MatrixErrorPatternGeneric"));
    }

    @Override
    public String getDiagnosticName() {
      // Returns the raw matrix name, which may be null, without the disclosure check applied in
      // getDescription.
      return target.getMatrix().getName();
    }

    private Optional<String> disclosableName() {
      return MatrixDisclosure.canDiscloseName(target.getMatrix()) ?
          Optional.ofNullable(target.getMatrix().getName()) :
          Optional.empty();
    }
  }
}
