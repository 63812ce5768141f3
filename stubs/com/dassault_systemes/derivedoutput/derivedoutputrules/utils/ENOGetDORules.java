package com.dassault_systemes.derivedoutput.derivedoutputrules.utils;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/*
 * Stand-in for the service library's reader of the derived-output rules page, read from the
 * context's in-memory database.
 */
public class ENOGetDORules
{
	public List<DerivedOutputRule> getderivedformatrules(Context context) throws MatrixException
	{
		List<DerivedOutputRule> rulesPage = context.database.rulesPage;
		if (rulesPage == null)
			throw new MatrixException("No derived-output rules page in the database");
		return new ArrayList<>(rulesPage);
	}
}
