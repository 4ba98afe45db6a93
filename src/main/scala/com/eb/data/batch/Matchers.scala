package com.eb.data.batch

import com.empathybroker.tagging.TaggingType
import com.eb.data.io.dataset.DatasetUtil.ColumnUtil.generateGetFilterValueUDF
import com.eb.data.io.model
import com.eb.data.io.model.EventParse.{OriginParam, PageParam, TypeParam, UserTypeParam}
import com.eb.data.io.model.EventConstants.{ExtraFields, Fields, Filters, Sink}
import com.eb.data.io.model.SinkConstants.{BrowseCategory, Query}
import com.eb.data.io.schema.SchemaConstants.Success
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.{Column, functions}

/** Tagging type values */
object TaggingTypes extends Serializable {
  def autocomplete: Int = TaggingType.AUTOCOMPLETE.getValue

  def sponsored: Int = TaggingType.SPONSORED.getValue

  def banner: Int = TaggingType.BANNER.getValue

  def organic: Int = TaggingType.ORGANIC.getValue

  def direct: Int = TaggingType.DIRECT_LINK.getValue

  /**
   * Every tagging type listed here except organic.
   */
  def allSponsored = Seq(
    autocomplete,
    sponsored,
    banner,
    direct
  )
}

/** Static class to define custom functions */
object Function extends Serializable {

  /**
   * Maps null or the sentinel value to null, so an aggregate that comes out as 0 (by default)
   * yields null instead of zero.
   */
  def validateOrNull(col: Column, value: Any): Column = {
    when(col.isNull.or(col.equalTo(value)), null).otherwise(col)
  }

  def countDistinct(e: Column, value: Any = 0): Column = validateOrNull(functions.countDistinct(e), value)

  def sum(e: Column, value: Any = 0): Column = validateOrNull(functions.sum(e), value)

  def count(e: Column, value: Any = 0): Column = validateOrNull(functions.count(e), value)

  /**
   * Nulls are skipped, so this picks the first non-null value in the group.
   */
  def first(e: Column, value: Any = 0): Column = validateOrNull(functions.first(e, ignoreNulls = true), value)

}

object Matchers extends Serializable {

  /** Check if column value equals field value */
  def matchField(fieldName: String, fieldValue: String): Column = new Column(fieldName).===(fieldValue)

  /** Check if column value not equals field value */
  def excludeField(fieldName: String, fieldValue: String): Column = new Column(fieldName) =!= fieldValue

  def matchFields(fieldName: String, fieldValue: String): Column = new Column(Fields).getField(fieldName).equalTo(fieldValue)

  /**
   * A value that cannot be cast to int becomes null and matches none of the given values.
   */
  def matchIntInFields(fieldName: String, fieldValue: Int*): Column = new Column(Fields).getField(fieldName).cast(IntegerType).isin(fieldValue: _*)

  def matchBooleanFields(fieldName: String, fieldValue: Boolean): Column = new Column(Fields).getField(fieldName).equalTo(fieldValue)

  def matchNotEqualFields(fieldName: String, fieldValue: String): Column = new Column(Fields).getField(fieldName).notEqual(fieldValue)

  def matchExtraFields(fieldName: String, fieldValue: String): Column = new Column(ExtraFields).getField(fieldName).equalTo(fieldValue)

  /**
   * The explicit null check is needed because notEqual on a missing field is null, which a filter
   * drops. Here a missing field counts as not equal.
   */
  def excludeExtraFields(fieldName: String, fieldValue: String): Column =
    new Column(ExtraFields).getField(fieldName).isNull or new Column(ExtraFields).getField(fieldName).notEqual(fieldValue)

}

object Selectors extends Serializable {

  /**
    * Select a column
    *
    * @param columnName name of the column to select
    * @return column with given name
    */
  def selectColumn(columnName: String): Column = new Column(columnName)

  /**
    * Select a column if sink matches
    *
    * @param sinkName sink name to consider
    * @param column   column to select
    * @return selected column or null
    */
  def selectSinkColumn(sinkName: String, column: Column): Column = when(
    Matchers.matchField(Sink, sinkName)
    , column
  )

  /**
    * Select a fields property if sink matches
    *
    * @param sinkName  sink name to consider
    * @param fieldName field property to select
    * @return selected field property or null
    */
  def selectSinkField(sinkName: String, fieldName: String): Column = when(
    Matchers.matchField(Sink, sinkName)
    , Promoters.promoteFields(fieldName)
  )

  /**
    * Select an extra fields property if sink matches
    *
    * @param sinkName       sink name to consider
    * @param extraFieldName extra field property to select
    * @return selected extra field property or null
    */
  def selectSinkExtraField(sinkName: String, extraFieldName: String): Column = when(
    Matchers.matchField(Sink, sinkName)
    , Promoters.promoteExtraFields(extraFieldName)
  )

  /**
    * Select sink name if sink matches
    *
    * @param sinkName name to consider
    * @return true if sink matches, else null
    */
  def selectSink(sinkName: String): Column = when(
    Matchers.matchField(Sink, sinkName)
    , true
  )

  def selectFields(fieldName: String): Column = new Column(Fields).getField(fieldName)

  def selectSinkWithPage(sinkName: String, page: String): Column = when(
    Matchers.matchField(Sink, sinkName)
      and Matchers.matchFields(PageParam, page)
    , true)

  def selectSinkWithType(sinkName: String, clickType: Int*): Column = when(
    Matchers.matchField(Sink, sinkName)
      and Matchers.matchIntInFields(TypeParam, clickType: _*)
    , true)

  /**
   * A row with no user type field counts as identified.
   */
  def selectIdentifiedUser(): Column = Matchers.excludeExtraFields(UserTypeParam, "ignored")

  def selectNewUser(): Column = Matchers.matchExtraFields(UserTypeParam, "new")

  def selectIdentifiedUserSink(sinkName: String): Column = when(
    Matchers.matchField(Sink, sinkName)
      and selectIdentifiedUser()
    , true
  )

  def selectIdentifiedUserField(fieldName: String): Column = when(selectIdentifiedUser(), Promoters.promoteFields(fieldName))

  def selectNewUserField(fieldName: String): Column = when(selectNewUser(), Promoters.promoteFields(fieldName))

  /**
   * Pages "0" and "1" both count as the first page.
   */
  def selectFirstPageSink(sinkName: String): Column = when(
    Matchers.matchField(Sink, sinkName)
      and (Matchers.matchFields(PageParam, "1")
      or Matchers.matchFields(PageParam, "0"))
    , true)

  /**
   * A row with no page field is null here and also fails selectFirstPageSink, so it falls into
   * neither group.
   */
  def selectOtherPageSink(sinkName: String): Column = when(
    Matchers.matchField(Sink, sinkName)
      and Matchers.matchNotEqualFields(PageParam, "1")
      and Matchers.matchNotEqualFields(PageParam, "0")
    , true)

  def selectNoResults(sinkName: String): Column = when(
    Matchers.matchField(Sink, sinkName)
      and Matchers.matchFields(model.EventConstants.TotalHits, "0")
    , true)

  /**
   * Cast to int so the per-row success flags can be summed.
   */
  def selectSuccess(sinkName: String): Column = when(
    selectSink(sinkName),
    Promoters.promoteFields(Success)
  ).cast(IntegerType)

  /**
   * Reads a top-level "hasResults" column, which must exist in the input.
   */
  def selectHasResults(sinkName: String, hasResults: Boolean): Column = when(
    Matchers.matchField(Sink, sinkName)
      and new Column("hasResults").equalTo(hasResults)
    , true)

  def selectQuery(hasResults: Boolean): Column = selectHasResults(Query, hasResults)

  def selectBrowseCategory(hasResults: Boolean): Column = selectHasResults(BrowseCategory, hasResults)

  /**
   * A row with no origin counts as non-default.
   */
  def selectNoDefaultOrigin(): Column = Matchers.excludeExtraFields(OriginParam, "default")

  def selectNoDefaultOriginSink(sinkName: String): Column = when(
    Matchers.matchField(Sink, sinkName)
      and selectNoDefaultOrigin()
    , true
  )
}

object Promoters extends Serializable {

  /** Promotes field so it can be selected, grouped or filtered by name */
  def promoteFields(fieldName: String): Column = promoteColumnProperty(Fields, fieldName)

  def promoteExtraFields(fieldName: String): Column = promoteColumnProperty(ExtraFields, fieldName)

  def promoteColumnProperty(columnName: String, fieldName: String): Column = new Column(columnName).getField(fieldName)

  def promoteFilter(fieldName: String): Column = generateGetFilterValueUDF(fieldName).apply(Selectors.selectColumn(Filters))
}
