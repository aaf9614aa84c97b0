package com.valdador.pwfl.search;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One page of a list and the count of the whole list.
 */
@Getter
@AllArgsConstructor
public class CountedResult<T> {
    private long count;
    private List<T> data;
}
